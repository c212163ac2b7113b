// Stand-in for the host product's persistence layer: reads and writes rows of the H2 database that
// RelationalAPI opens, one Persistence per JVM. Values go into the SQL as parameters.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Persistence {

    private static Persistence instance;

    private Persistence() {
    }

    public static synchronized Persistence getInstance() {
        if (instance == null) {
            instance = new Persistence();
        }
        return instance;
    }

    /** A null criteria gives every row of the table. */
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(new Table(tableName));
        query.setCriteria(criteria);
        return get(query);
    }

    /** Each result row gives one Row for each table that it selected columns from. */
    public DataObject get(SelectQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = query.toSql(params);
        DataObject dataObject = new WritableDataObject();
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement statement = RelationalAPI.prepare(con, sql, params, false);
                ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData meta = resultSet.getMetaData();
            while (resultSet.next()) {
                Map<String, Row> rows = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    rows.computeIfAbsent(meta.getTableName(i), Row::new).set(meta.getColumnName(i), resultSet.getObject(i));
                }
                rows.values().forEach(dataObject::addRow);
            }
        } catch (SQLException e) {
            throw new DataAccessException(sql, e);
        }
        return dataObject;
    }

    /** Inserts every row and sets the values that the database generated, such as an ID, back into it. */
    public DataObject add(DataObject dataObject) throws DataAccessException {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            for (Row row : ((WritableDataObject) dataObject).getRows()) {
                List<Object> params = new ArrayList<>(row.getValues().values());
                List<String> columns = new ArrayList<>();
                for (String column : row.getValues().keySet()) {
                    columns.add(Column.quote(column));
                }
                String sql = "INSERT INTO " + Column.quote(row.getTableName()) + " (" + String.join(", ", columns)
                        + ") VALUES (" + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
                try (PreparedStatement statement = RelationalAPI.prepare(con, sql, params, true)) {
                    statement.executeUpdate();
                    ResultSet keys = statement.getGeneratedKeys();
                    if (keys.next()) {
                        for (int i = 1; i <= keys.getMetaData().getColumnCount(); i++) {
                            row.set(keys.getMetaData().getColumnName(i), keys.getObject(i));
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        return dataObject;
    }

    /** Every row of the DataObject counts as new: this stand-in keeps no changes of rows already read. */
    public DataObject update(DataObject dataObject) throws DataAccessException {
        return add(dataObject);
    }

    public void update(UpdateQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        execute(query.toSql(params), params);
    }

    /** Deletes the rows of the criteria's table that match it. */
    public void delete(Criteria criteria) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String where = criteria.toSql(params);
        execute("DELETE FROM " + Column.quote(criteria.getColumn().getTableName()) + " WHERE " + where, params);
    }

    private void execute(String sql, List<Object> params) throws DataAccessException {
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement statement = RelationalAPI.prepare(con, sql, params, false)) {
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new DataAccessException(sql, e);
        }
    }
}
