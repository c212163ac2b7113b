// Stand-in for the host product's persistence layer: an UPDATE of the rows that match a criteria, as SQL for H2.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {

    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public void setUpdateColumn(String columnName, Object value) {
        values.put(columnName, value);
    }

    /** With no criteria, every row of the table is updated. */
    @Override
    public String toSql(List<Object> params) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(Column.quote(tableName)).append(" SET ");
        String separator = "";
        for (Map.Entry<String, Object> value : values.entrySet()) {
            sql.append(separator).append(Column.quote(value.getKey())).append(" = ?");
            params.add(value.getValue());
            separator = ", ";
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSql(params));
        }
        return sql.toString();
    }
}
