/* Stand-in of the platform's host: a small runner that does the host's part (the start). */
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * ServiceHost &lt;data.json&gt; &lt;calls.json&gt;: loads the data, then runs the calls in order and prints
 * each result as JSON ("$prev" in args stands for the previous call's result).
 */
public class ServiceHost {

    private static final ObjectMapper MAPPER = SerializationUtils.MAPPER;

    public static void main(String[] args) throws Exception {
        JsonNode data = MAPPER.readTree(new File(args[0]));
        for (JsonNode sql : data.path("sql")) {
            DB.execute(DBRoute.of("sys"), sql.asText());
        }
        data.path("entities").properties().forEach(e -> save(e.getKey(), e.getValue()));

        Map<String, Object> services = new HashMap<>();
        Object prev = null;
        for (JsonNode call : MAPPER.readTree(new File(args[1]))) {
            if (call.has("save")) {
                save(call.get("save").asText(), call.get("objects"));
                continue;
            }
            try {
                if (call.has("query")) {
                    System.out.println("> query " + call.get("query").asText());
                    prev = QueryServiceHelper.query(call.get("query").asText(), call.get("fields").asText(), null);
                } else {
                    String className = call.get("service").asText();
                    if (!services.containsKey(className)) {
                        services.put(className, Class.forName(className).getDeclaredConstructor().newInstance());
                    }
                    Object service = services.get(className);
                    String name = call.get("method").asText();
                    System.out.println("> " + service.getClass().getSimpleName() + "." + name);
                    if (call.path("each").asBoolean()) {
                        List<Object> results = new ArrayList<>();
                        for (JsonNode element : MAPPER.valueToTree(prev)) {
                            results.add(invoke(service, name, MAPPER.createArrayNode().add(element)));
                        }
                        prev = results;
                    } else {
                        prev = invoke(service, name, withPrev(call.path("args"), MAPPER.valueToTree(prev)));
                    }
                }
                System.out.println(MAPPER.writeValueAsString(prev));
            } catch (Exception e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                System.out.println("! " + cause.getClass().getName() + ": " + cause.getMessage());
                prev = null;
            }
        }
    }

    /** Calls the method of that name, each arg converted to the parameter's generic type. */
    private static Object invoke(Object service, String name, JsonNode args) throws Exception {
        if (service instanceof EventualConsistencyService) {
            return ((EventualConsistencyService) service).execute(MAPPER.convertValue(args.get(0), CommonParam.class), null);
        }
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = MAPPER.convertValue(args.get(i), MAPPER.constructType(m.getGenericParameterTypes()[i]));
                }
                return m.invoke(service, values);
            }
        }
        throw new NoSuchMethodException(service.getClass().getName() + "." + name);
    }

    private static JsonNode withPrev(JsonNode node, JsonNode prev) {
        if (node.isTextual() && "$prev".equals(node.asText())) {
            return prev;
        }
        if (node.isContainerNode()) {
            node.properties().forEach(e -> e.setValue(withPrev(e.getValue(), prev)));
            for (int i = 0; node.isArray() && i < node.size(); i++) {
                ((ArrayNode) node).set(i, withPrev(node.get(i), prev));
            }
        }
        return node;
    }

    private static void save(String entity, JsonNode objects) {
        for (JsonNode node : objects) {
            SaveServiceHelper.save(new DynamicObject[]{toDynamicObject(entity, node)});
        }
    }

    /** A nested object becomes a referenced DynamicObject, an array of objects an entry collection. */
    private static DynamicObject toDynamicObject(String entity, JsonNode node) {
        DynamicObject obj = new DynamicObject(entity);
        node.properties().forEach(e -> {
            JsonNode v = e.getValue();
            if (v.isObject()) {
                obj.set(e.getKey(), toDynamicObject(e.getKey(), v));
            } else if (v.isArray() && v.size() > 0 && v.get(0).isObject()) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                v.forEach(row -> rows.add(toDynamicObject(e.getKey(), row)));
                obj.set(e.getKey(), rows);
            } else {
                obj.set(e.getKey(), v.isIntegralNumber() ? (Object) v.asLong() : MAPPER.convertValue(v, Object.class));
            }
        });
        return obj;
    }
}
