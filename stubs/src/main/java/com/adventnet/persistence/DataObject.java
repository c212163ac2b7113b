// Stand-in for the host product's persistence layer: the rows read from or written to one or more tables.
package com.adventnet.persistence;

public interface DataObject {

    boolean isEmpty();

    /** The number of rows of the table. */
    int size(String tableName);

    Row getFirstRow(String tableName) throws DataAccessException;

    void addRow(Row row);
}
