/*
 * Fills collection vec_matsal_t once for all tests, by saving a bd_vec_config row and three
 * bd_materialsalinfo rows and then running every init sub-task. The store tests each write to a
 * collection of their own, so vectors added by one test never show up in another test's hits. Both
 * search helpers pass minScore 0.0, so the number of hits is limited only by maxResults and by the
 * metadata filters. The task scheme test calls the EC service through a CommonParam and reads the
 * saved msbd_tasklogscheme rows back to check them.
 */
package kd.bd.sbd.mservice.vdb;

import static kd.bd.sbd.mservice.TestData.params;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bd.sbd.mservice.TestData;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The vector store service on collections of its own, material sales-info search on a
 * bd_materialsalinfo config, and the init task scheme EC service.
 */
class VectorStoreAndMaterialTest {

    /**
     * These ids fall inside the 9100201..9100299 window of MY_IDS, so init indexes them; 9_100_203
     * also falls inside it, so three rows get indexed.
     */
    private static final long SAL1 = 9_100_201L, SAL2 = 9_100_202L;
    /**
     * Both bounds are inclusive, so the init filter takes exactly the ids from 9100201 to 9100299
     * and leaves out any other sales-info rows.
     */
    private static final String MY_IDS = "{\"filterRow\":[{\"fieldName\":\"id\",\"compareType\":\">=\",\"value\":9100201},"
            + "{\"fieldName\":\"id\",\"compareType\":\"<=\",\"value\":9100299}]}";

    /**
     * JUnit creates a new test instance for each method, so each test gets a fresh store object;
     * the collections each test writes to still keep the tests apart.
     */
    private final VDBVectorStoreServiceImpl store = new VDBVectorStoreServiceImpl();

    @BeforeAll
    static void initMaterialSalInfoVectors() throws Exception {
        // The entry names masterid.name as the field of group material; the search test later
        // expects that same name back in each hit.
        TestData.save("bd_vec_config", "id", 9_100_002L, "entityname", "bd_materialsalinfo",
                "collectionname", "vec_matsal_t", "batchsize", 100, "addoperations", "save",
                "deleteoperations", "delete", "fgentry", TestData.rows(
                        TestData.obj(null, "group_key", "material", "fields", "masterid.name", "inited", false)));
        salInfo(SAL1, 9_100_301L, "M001", "六角螺栓");
        salInfo(SAL2, 9_100_302L, "M002", "平垫片");
        salInfo(9_100_203L, 9_100_303L, "M003", "不锈钢弹簧");
        VectorInitServiceImpl init = new VectorInitServiceImpl();
        // All sub-tasks run here in turn on this thread, so every vector is written before the
        // first test starts.
        for (Map<String, Object> subTask : init.partitionParams(
                params("entityName", "bd_materialsalinfo", "initFilterJson", MY_IDS))) {
            init.executeSubTask(subTask);
        }
    }

    @Test
    void addAndAddAllStoreTextsWithMetadataUnderTheReturnedIds() {
        // add returns one id; addAll returns one id per text, and the check on many.get(1) relies
        // on the ids coming back in text order.
        String one = store.add(params("collectionName", "vec_t_add", "text", "苹果手机保护壳",
                "metadata", Map.of("sku", "P1")));
        List<String> many = store.addAll(params("collectionName", "vec_t_add", "texts", List.of("红烧牛肉面", "山地自行车"),
                "metadataList", List.of(Map.of("sku", "P2"), Map.of("sku", "P3"))));
        assertEquals(2, many.size());
        // Querying a stored text word for word is expected to rank that text first, so top, which
        // keeps only one hit, finds it.
        assertEquals(List.of(one, "苹果手机保护壳", "P1"), top("vec_t_add", "苹果手机保护壳", null));
        assertEquals(List.of(many.get(1), "山地自行车", "P3"), top("vec_t_add", "山地自行车", null));
    }

    @Test
    void searchWithMetadataFilterKeepsOnlyThatGroupsHits() {
        List<String> ids = store.addAll(params("collectionName", "vec_t_filter",
                "texts", List.of("不锈钢螺丝", "铜螺母", "不锈钢螺栓", "铝合金垫圈"), "metadataList", List.of(
                        Map.of("groupKey", "g1"), Map.of("groupKey", "g2"), Map.of("groupKey", "g1"),
                        Map.of("groupKey", "g2"))));
        // Texts 0 and 2 carry groupKey g1, so the filtered search keeps only their ids; without a
        // filter, maxResults 10 and minScore 0 return all four.
        assertEquals(Set.of(ids.get(0), ids.get(2)), hitIds("vec_t_filter", "不锈钢", Map.of("groupKey", "g1")));
        assertEquals(4, hitIds("vec_t_filter", "不锈钢", null).size());
    }

    @Test
    void removeByIdsDropsOnlyThoseVectors() {
        List<String> ids = store.addAll(params("collectionName", "vec_t_remove",
                "texts", List.of("办公椅", "会议桌", "文件柜"), "metadataList", null));
        store.removeByIds(params("collectionName", "vec_t_remove", "ids", List.of(ids.get(0), ids.get(2))));
        // No stored text contains the query; with minScore 0 every vector that remains is still a
        // hit, so the result is just the one that was not removed.
        assertEquals(Set.of(ids.get(1)), hitIds("vec_t_remove", "办公家具", null));
    }

    @Test
    void materialSalInfoSearchAnswersEachQueryByVectorAndByEs() {
        Map<String, List<Map<String, Object>>> byVector = new VectorSearchServiceImpl()
                .searchMaterialSalInfo(params("queries", List.of("六角螺栓", "平垫片")));
        // The key set is compared as a list, so the result map must keep the order of the queries.
        assertEquals(List.of("六角螺栓", "平垫片"), List.copyOf(byVector.keySet()));
        // The expected value is the long SAL1, so the id must come back as a Long; an Integer
        // would fail assertEquals.
        assertEquals(SAL1, byVector.get("六角螺栓").get(0).get("id"));
        assertEquals("六角螺栓", byVector.get("六角螺栓").get(0).get("masterid.name"));
        assertEquals(SAL2, byVector.get("平垫片").get(0).get("id"));
        Map<String, List<Map<String, Object>>> byEs = new VectorSearchServiceImpl()
                .searchMaterialSalInfoByES(params("queries", List.of("螺栓", "垫片")));
        // Each ES query must return exactly one row, in a list, with the id of the matching
        // sales-info row.
        assertEquals(List.of(SAL1), byEs.get("螺栓").stream().map(r -> r.get("id")).collect(Collectors.toList()));
        assertEquals(List.of(SAL2), byEs.get("垫片").stream().map(r -> r.get("id")).collect(Collectors.toList()));
    }

    @Test
    void createTaskSchemeOncePerEntityAndRejectEmptyList() throws Exception {
        VectorCreateTaskLogSchemeECService service = new VectorCreateTaskLogSchemeECService();
        // The scheme's maxparallel comes from concurrency 4, and batchSize 300 becomes its
        // batch_size entry.
        assertEquals(true, execute(service, List.of(Map.of("entityNumber", "bd_materialsalinfo",
                "entityNameDisplay", "物料销售信息", "batchSize", 300, "concurrency", 4))));
        // The result of this second call is not checked; the query below still expects 300 and 4,
        // so a repeated call for the same entity must not change or duplicate the scheme.
        execute(service, List.of(Map.of("entityNumber", "bd_materialsalinfo", "batchSize", 9)));
        DynamicObjectCollection rows = QueryServiceHelper.query("msbd_tasklogscheme",
                "maxparallel,entryentity.key,entryentity.param",
                new QFilter[]{new QFilter("number", "=", "vec_init_bd_materialsalinfo")});
        // Two entry rows in order, entityName first and then batch_size, each joined with the
        // scheme's maxparallel.
        assertEquals(List.of("4 entityName=bd_materialsalinfo", "4 batch_size=300"), rows.stream()
                .map(r -> r.get("maxparallel") + " " + r.get("entryentity.key") + "=" + r.get("entryentity.param"))
                .collect(Collectors.toList()));
        // An empty scheme list must be rejected with KDBizException and not return a result.
        assertThrows(KDBizException.class, () -> execute(service, List.of()));
    }

    private static void salInfo(long id, long materialId, String number, String name) {
        // masterid is a nested bd_material object, so masterid.name resolves to the material name
        // that search results show.
        TestData.save("bd_materialsalinfo", "id", id, "enable", "1",
                "masterid", TestData.obj("bd_material", "id", materialId, "number", number, "name", name));
    }

    /** Id, text and sku of the best hit. */
    @SuppressWarnings("unchecked")
    private List<Object> top(String collection, String query, Map<String, String> filters) {
        // get(0) throws when the search finds nothing, so a missing hit fails the test there.
        Map<String, Object> hit = store.search(params("collectionName", collection, "query", query,
                "maxResults", 1, "minScore", 0.0, "metadataFilters", filters)).get(0);
        return List.of(hit.get("id"), hit.get("text"), ((Map<String, Object>) hit.get("metadata")).get("sku"));
    }

    private Set<Object> hitIds(String collection, String query, Map<String, String> filters) {
        return store.search(params("collectionName", collection, "query", query, "maxResults", 10,
                        "minScore", 0.0, "metadataFilters", filters)).stream()
                .map(h -> h.get("id")).collect(Collectors.toSet());
    }

    private static Object execute(VectorCreateTaskLogSchemeECService service, List<Map<String, Object>> schemes)
            throws Exception {
        CommonParam param = new CommonParam();
        param.put("taskSchemeParams", schemes);
        // The second argument of execute is passed as null; the result is cast to a map and only
        // its success value is returned.
        return ((Map<?, ?>) service.execute(param, null)).get("success");
    }
}
