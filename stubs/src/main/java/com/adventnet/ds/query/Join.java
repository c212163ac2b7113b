// Stand-in for the host product's persistence layer: a join of two tables on pairs of columns.
package com.adventnet.ds.query;

public class Join {

    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final String table1;
    private final String table2;
    private final String[] columns1;
    private final String[] columns2;
    private final int type;

    public Join(String table1, String table2, String[] columns1, String[] columns2, int type) {
        if (type != LEFT_JOIN && type != INNER_JOIN) {
            throw new IllegalArgumentException("Unknown join type: " + type);
        }
        this.table1 = table1;
        this.table2 = table2;
        this.columns1 = columns1;
        this.columns2 = columns2;
        this.type = type;
    }

    public String toSql() {
        StringBuilder sql = new StringBuilder(type == INNER_JOIN ? " INNER JOIN " : " LEFT JOIN ");
        sql.append(Column.quote(table2)).append(" ON ");
        for (int i = 0; i < columns1.length; i++) {
            sql.append(i == 0 ? "" : " AND ").append(new Column(table1, columns1[i]).toSql())
                    .append(" = ").append(new Column(table2, columns2[i]).toSql());
        }
        return sql.toString();
    }
}
