/* Stand-in of the platform (kd.bos): only the members this module calls. */
package kd.bos.algo;

import java.util.Map;

/** A row whose names are case-insensitive. */
public class Row {

    private final RowMeta meta;
    private final Map<String, Object> values;

    Row(RowMeta meta, Map<String, Object> values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String name) {
        Field field = meta.getField(name);
        if (field == null) {
            return null;
        }
        Object v = values.get(field.getName());
        return field.getDataType() == DataType.LongType && v instanceof Number ? (Object) ((Number) v).longValue() : v;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String name) {
        Object v = get(name);
        return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }
}
