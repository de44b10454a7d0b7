/* Stand-in of the platform (kd.bos): only the members this module calls. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Whole objects are returned, whatever fields are asked for; not found gives null or no entry. */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return EntityStore.get(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return EntityStore.get(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return EntityStore.get(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> found = EntityStore.find(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject obj = EntityStore.get(entity, pk);
            if (obj != null) {
                result.put(EntityStore.key(obj.get("id")), obj);
            }
        }
        return result;
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return EntityStore.find(entity, filters).toArray(new DynamicObject[0]);
    }
}
