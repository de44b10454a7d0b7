/* Stand-in of the platform (kd.bos): only the members this module calls. */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonValue;

/** An entity name and properties by name; a reference is a nested DynamicObject, an entry a collection. */
public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    /**
     * Built from an entity name alone, so any property can be set and read; the platform's
     * DynamicObject is built on a DynamicObjectType that defines its properties.
     */
    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /** The property of that exact name, else a dotted name walks references; null when missing. */
    public Object get(String name) {
        if (properties.containsKey(name)) {
            return properties.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && properties.get(name.substring(0, dot)) instanceof DynamicObject) {
            return ((DynamicObject) properties.get(name.substring(0, dot))).get(name.substring(dot + 1));
        }
        return null;
    }

    public void set(String name, Object value) {
        properties.put(name, value);
    }

    public String getString(String name) {
        Object v = idOf(get(name));
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String name) {
        Object v = idOf(get(name));
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** The entry rows; created empty when absent, so a new object can addNew(). */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        properties.put(name, rows);
        return rows;
    }

    /** The properties in order, as JSON shows them. */
    @JsonValue
    public Map<String, Object> toMap() {
        return properties;
    }

    /** A deep copy: references and entry rows are copied too. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(entityName);
        properties.forEach((k, v) -> copy.properties.put(k, copyValue(v)));
        return copy;
    }

    private static Object copyValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).copy();
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            ((DynamicObjectCollection) v).forEach(row -> rows.add(row.copy()));
            return rows;
        }
        return v;
    }

    private static Object idOf(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).get("id") : v;
    }
}
