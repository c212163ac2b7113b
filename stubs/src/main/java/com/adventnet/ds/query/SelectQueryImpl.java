// Stand-in for the host product's persistence layer: a SELECT over a table and its joins, as SQL for H2.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

    private final Table table;
    private final List<Column> columns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    @Override
    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    /** With no select column, every column of the tables is selected. */
    @Override
    public String toSql(List<Object> params) {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(columns.get(i).toSql());
        }
        sql.append(columns.isEmpty() ? "*" : "").append(" FROM ").append(Column.quote(table.getTableName()));
        for (Join join : joins) {
            sql.append(join.toSql());
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSql(params));
        }
        return sql.toString();
    }
}
