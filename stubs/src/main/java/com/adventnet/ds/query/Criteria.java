// Stand-in for the host product's persistence layer: a WHERE condition, its values passed as parameters.
package com.adventnet.ds.query;

import java.util.List;

public class Criteria {

    private final Column column;
    private final Object value;
    private final Criteria left;
    private final Criteria right;

    /** The comparator 0 is equal, the only one that the callers use and this stand-in knows. */
    public Criteria(Column column, Object value, int comparator) {
        if (comparator != 0) {
            throw new IllegalArgumentException("Only the comparator 0 (equal) is supported: " + comparator);
        }
        this.column = column;
        this.value = value;
        this.left = null;
        this.right = null;
    }

    private Criteria(Criteria left, Criteria right) {
        this.column = left.getColumn();
        this.value = null;
        this.left = left;
        this.right = right;
    }

    public Criteria and(Criteria other) {
        return new Criteria(this, other);
    }

    /** The first column that the condition names; its table is the one a delete acts on. */
    public Column getColumn() {
        return column;
    }

    public String toSql(List<Object> params) {
        if (left != null) {
            return "(" + left.toSql(params) + " AND " + right.toSql(params) + ")";
        }
        params.add(value);
        return column.toSql() + " = ?";
    }
}
