// Stand-in for the host product's persistence layer: an UPDATE of the rows that match a criteria.
package com.adventnet.ds.query;

import java.util.List;

public interface UpdateQuery {

    void setCriteria(Criteria criteria);

    void setUpdateColumn(String columnName, Object value);

    /** The SQL of the update; the new values and those of its criteria are added to params. */
    String toSql(List<Object> params);
}
