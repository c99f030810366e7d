// Stand-in for the host's data-set row: values by 0-based index or by column name.
package kd.bos.algo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Row {

    private final Map<String, Object> values;
    private final List<Object> ordered;

    public Row(Map<String, Object> values) {
        this.values = values;
        this.ordered = new ArrayList<>(values.values());
    }

    public Object get(String name) {
        return values.get(name.toLowerCase());
    }

    public String getString(int index) {
        Object v = ordered.get(index);
        return v == null ? null : v.toString();
    }

    public Long getLong(int index) {
        return toLong(ordered.get(index));
    }

    public Long getLong(String name) {
        return toLong(get(name));
    }

    public Integer getInteger(int index) {
        Object v = ordered.get(index);
        return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
    }

    public Timestamp getTimestamp(int index) {
        Object v = ordered.get(index);
        return v == null || v instanceof Timestamp ? (Timestamp) v : new Timestamp(((Date) v).getTime());
    }

    @Override
    public String toString() {
        return values.toString();
    }

    private static Long toLong(Object v) {
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }
}
