/* Stand-in of the platform (kd.bos): only the members this module calls. */
package kd.bos.servicehelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * The in-memory entity store (copies in, copies out) and its query rules. An entity whose table
 * T_&lt;ENTITY&gt; exists in route sys is read from that table, column F&lt;NAME&gt; as field &lt;name&gt;.
 */
public class EntityStore {

    private static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();

    /** Ids compare by value: a number, or a string holding one, is a Long. */
    static Object key(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(id).trim());
        } catch (NumberFormatException e) {
            return id;
        }
    }

    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        STORE.computeIfAbsent(obj.getEntityName(), k -> new LinkedHashMap<>()).put(key(obj.get("id")), obj.copy());
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.get("id") == null || key(obj.get("id")).equals(0L)) {
            obj.set("id", ID.genLongId());
        }
        for (Object v : obj.toMap().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(EntityStore::assignIds);
            }
        }
    }

    static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject obj = STORE.getOrDefault(entity, Collections.emptyMap()).get(key(pk));
        return obj == null ? null : obj.copy();
    }

    /** Whole objects every filter holds for (a path into a collection holds when any element holds). */
    static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        return objects(entity).stream().filter(o -> holds(o, null, null, filters))
                .map(DynamicObject::copy).collect(Collectors.toList());
    }

    public static synchronized void delete(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> objects = STORE.getOrDefault(entity, Collections.emptyMap());
        objects.values().removeIf(o -> holds(o, null, null, filters));
    }

    /**
     * One row per object, or per entry row where a field walks into an entry; each row property is
     * named by the field's alias, else by its path as written.
     */
    static synchronized DynamicObjectCollection query(String entity, String fields, QFilter[] filters,
                                                      String orderBy, int top) {
        List<String[]> columns = new ArrayList<>();
        for (String field : fields.split(",")) {
            String[] parts = field.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                columns.add(new String[]{parts[0], parts[parts.length - 1]});
            }
        }
        List<DynamicObject> objects = readTable(entity);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject obj : objects != null ? objects : objects(entity)) {
            String entry = columns.stream().map(c -> c[0].split("\\.")[0])
                    .filter(s -> obj.toMap().get(s) instanceof DynamicObjectCollection).findFirst().orElse(null);
            List<DynamicObject> rows = entry == null ? Collections.singletonList(null)
                    : (DynamicObjectCollection) obj.get(entry);
            for (DynamicObject row : rows) {
                if (!holds(obj, entry, row, filters)) {
                    continue;
                }
                DynamicObject r = new DynamicObject(entity);
                for (String[] c : columns) {
                    List<Object> values = values(obj, entry, row, c[0]);
                    r.set(c[1], values.isEmpty() ? null : values.get(0));
                }
                result.add(r);
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] p = part.trim().split("\\s+");
                Comparator<DynamicObject> c = (a, b) -> QFilter.compare(a.get(p[0]), b.get(p[0]));
                c = p.length > 1 && "desc".equalsIgnoreCase(p[1]) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            result.sort(order);
        }
        while (top > 0 && result.size() > top) {
            result.remove(result.size() - 1);
        }
        return result;
    }

    private static List<DynamicObject> objects(String entity) {
        return new ArrayList<>(STORE.getOrDefault(entity, Collections.emptyMap()).values());
    }

    private static boolean holds(DynamicObject obj, String entry, DynamicObject row, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter filter : filters) {
            if (filter != null && !filter.test(path -> values(obj, entry, row, path))) {
                return false;
            }
        }
        return true;
    }

    /** The values a path reaches: an entry path is read from the current entry row. */
    private static List<Object> values(DynamicObject obj, String entry, DynamicObject row, String path) {
        String[] segs = path.split("\\.");
        if (entry != null && segs.length > 1 && segs[0].equals(entry)) {
            return walk(row, segs, 1);
        }
        return walk(obj, segs, 0);
    }

    private static List<Object> walk(DynamicObject obj, String[] segs, int i) {
        Object v = obj.toMap().get(segs[i]);
        if (i == segs.length - 1) {
            if (v instanceof DynamicObjectCollection) {
                return ((DynamicObjectCollection) v).stream().map(e -> e.get("id")).collect(Collectors.toList());
            }
            return Collections.singletonList(v instanceof DynamicObject ? ((DynamicObject) v).get("id") : v);
        }
        if (v instanceof DynamicObject) {
            return walk((DynamicObject) v, segs, i + 1);
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> values = new ArrayList<>();
            ((DynamicObjectCollection) v).forEach(e -> values.addAll(walk(e, segs, i + 1)));
            return values;
        }
        return Collections.singletonList(null);
    }

    /** The rows of table T_&lt;ENTITY&gt; of route sys, or null when there is no such table. */
    private static List<DynamicObject> readTable(String entity) {
        String table = "T_" + entity.toUpperCase();
        Connection conn = DB.getConnection("sys");
        try (ResultSet tables = conn.getMetaData().getTables(null, null, table, null)) {
            if (!tables.next()) {
                return null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        List<DynamicObject> rows = new ArrayList<>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table)) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                DynamicObject row = new DynamicObject(entity);
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.set(md.getColumnLabel(i).substring(1).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }
}
