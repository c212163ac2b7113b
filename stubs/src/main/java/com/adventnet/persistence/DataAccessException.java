// Stand-in for the host product's persistence layer: a failed database call, carrying its SQLException.
package com.adventnet.persistence;

import java.sql.SQLException;

public class DataAccessException extends Exception {

    public DataAccessException(String message, SQLException cause) {
        super(message, cause);
    }
}
