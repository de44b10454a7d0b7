/* Stand-in of the platform (kd.bos): only the members this module calls. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy,
                                                int top) {
        return EntityStore.query(entity, fields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters,
                                       String orderBy) {
        DynamicObjectCollection rows = query(entity, fields, filters, orderBy, -1);
        List<Map<String, Object>> maps = new ArrayList<>();
        rows.forEach(r -> maps.add(r.toMap()));
        List<String> names = rows.isEmpty() ? new ArrayList<>() : new ArrayList<>(rows.get(0).toMap().keySet());
        return new DataSet(names, maps);
    }
}
