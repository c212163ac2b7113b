// Stand-in for the host product's persistence layer: a DataObject that holds its rows in a list.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.List;

public class WritableDataObject implements DataObject {

    private final List<Row> rows = new ArrayList<>();

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public int size(String tableName) {
        int size = 0;
        for (Row row : rows) {
            size += row.getTableName().equalsIgnoreCase(tableName) ? 1 : 0;
        }
        return size;
    }

    @Override
    public Row getFirstRow(String tableName) throws DataAccessException {
        for (Row row : rows) {
            if (row.getTableName().equalsIgnoreCase(tableName)) {
                return row;
            }
        }
        throw new DataAccessException("No row of table " + tableName, null);
    }

    @Override
    public void addRow(Row row) {
        rows.add(row);
    }

    List<Row> getRows() {
        return rows;
    }
}
