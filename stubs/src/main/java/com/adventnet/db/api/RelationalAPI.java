// Stand-in for the host product's persistence layer: JDBC connections to the H2 database and queries on them.
// The JDBC URL is system property persistence.url, else a file database under target/; the tracking
// schema (uitracking.sql) is applied once, when the database is first opened.
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class RelationalAPI {

    private static RelationalAPI instance;
    private final String url;

    private RelationalAPI(String url) {
        this.url = url;
    }

    public static synchronized RelationalAPI getInstance() throws SQLException {
        if (instance == null) {
            RelationalAPI api = new RelationalAPI(System.getProperty("persistence.url", "jdbc:h2:./target/metrack"));
            try (Connection con = api.getConnection(); Statement statement = con.createStatement()) {
                statement.execute("RUNSCRIPT FROM 'classpath:/uitracking.sql'");
            }
            instance = api;
        }
        return instance;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url);
    }

    /** The DataSet keeps its statement open until it is closed; the caller closes the connection. */
    public DataSet executeQuery(SelectQuery query, Connection con) throws SQLException {
        List<Object> params = new ArrayList<>();
        PreparedStatement statement = prepare(con, query.toSql(params), params, false);
        return new DataSet(statement, statement.executeQuery());
    }

    public static PreparedStatement prepare(Connection con, String sql, List<Object> params, boolean generatedKeys) throws SQLException {
        PreparedStatement statement = con.prepareStatement(sql, generatedKeys ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(i + 1, params.get(i));
        }
        return statement;
    }
}
