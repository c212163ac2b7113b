// Stand-in for the host product's persistence layer: one row of a table, its columns by name.
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row {

    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    /** Column names are matched ignoring case, as H2 folds them. */
    public void set(String columnName, Object value) {
        values.put(columnName.toUpperCase(), value);
    }

    public Object get(String columnName) {
        return values.get(columnName.toUpperCase());
    }

    Map<String, Object> getValues() {
        return values;
    }
}
