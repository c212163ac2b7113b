// Stand-in for the host product's persistence layer: a SELECT over a table and its joins.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

    void addSelectColumn(Column column);

    void setCriteria(Criteria criteria);

    void addJoin(Join join);

    /** The SQL of the query; the values of its criteria are added to params. */
    String toSql(List<Object> params);
}
