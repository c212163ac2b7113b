// Stand-in for the host product's persistence layer: a column of a table, as SQL for H2.
package com.adventnet.ds.query;

public class Column {

    private final String tableName;
    private final String columnName;

    public Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public String getTableName() {
        return tableName;
    }

    /** Quoted in upper case, as H2 folds the names of the schema's tables and columns. */
    public static String quote(String name) {
        return "\"" + name.toUpperCase() + "\"";
    }

    public String toSql() {
        return quote(tableName) + "." + quote(columnName);
    }
}
