/* Stand-in for the kd.bos platform (not the platform itself): SQL text built in parts, its values kept apart as parameters. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /** Appends "field IN (?, ?, ...)" with one bound parameter per value. */
    public SqlBuilder appendIn(String field, Object[] values) {
        sql.append(field).append(" IN (").append(values.length == 0 ? "NULL" : String.join(", ", Collections.nCopies(values.length, "?"))).append(')');
        params.addAll(Arrays.asList(values));
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public List<Object> getParams() {
        return params;
    }
}
