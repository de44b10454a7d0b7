/*
 * The config has two field groups, "name" over name and "code" over number and name, with batch
 * size 2. Every customer therefore gets two vectors, and a group's text is its field values joined
 * by a space. All tests share one collection and the three customers A to C. The refresh test
 * changes B and deletes then re-saves C, while other tests use their own ids 9_100_104 to
 * 9_100_106, leaving A as built. texts() reads a customer's vectors back through a broad search,
 * and execute() drives the EC services through a CommonParam.
 */
package kd.bd.sbd.mservice.vdb;

import static kd.bd.sbd.mservice.TestData.params;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bd.sbd.mservice.TestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Full init, search, refresh, delete and the EC services on one bd_customer config; the vectors
 * are built once by the full init.
 */
class VectorCustomerScenarioTest {

    private static final long CONFIG = 9_100_001L;
    private static final long A = 9_100_101L, B = 9_100_102L, C = 9_100_103L;
    /** Only this class's customers, whatever other tests saved in bd_customer. */
    private static final String MY_IDS = "{\"filterRow\":[{\"fieldName\":\"id\",\"compareType\":\">=\",\"value\":9100101},"
            + "{\"fieldName\":\"id\",\"compareType\":\"<=\",\"value\":9100199}]}";
    /**
     * Filled by initCustomerVectors and read by the first test to check how the init was split.
     */
    private static List<Map<String, Object>> subTasks;

    private final VectorSearchServiceImpl search = new VectorSearchServiceImpl();
    private final VectorSyncServiceImpl sync = new VectorSyncServiceImpl();

    @BeforeAll
    static void initCustomerVectors() throws Exception {
        // Both groups start with inited false; the init is expected to set them to true.
        TestData.save("bd_vec_config", "id", CONFIG, "entityname", "bd_customer", "collectionname", "vec_customer_t",
                "batchsize", 2, "addoperations", "save,audit", "deleteoperations", "delete",
                "fgentry", TestData.rows(TestData.obj(null, "group_key", "name", "fields", "name", "inited", false),
                        TestData.obj(null, "group_key", "code", "fields", "number,name", "inited", false)));
        customer(A, "C001", "上海华东贸易有限公司");
        customer(B, "C002", "北京远航科技有限公司");
        customer(C, "C003", "广州南方食品集团");
        VectorInitServiceImpl init = new VectorInitServiceImpl();
        // Each sub-task map carries fromId, toId, groupKey and synclogId, and the sub-tasks run
        // here in list order.
        subTasks = init.partitionParams(params("entityName", "bd_customer", "initFilterJson", MY_IDS));
        for (Map<String, Object> subTask : subTasks) {
            init.executeSubTask(subTask);
        }
    }

    @Test
    void fullInitSplitsIdRangesPerGroupAndCompletesEachGroup() {
        // Three ids with batch size 2 give two ranges, 0 to B holding A and B and B to C holding
        // C. Each range is listed once per group.
        assertEquals(List.of("0-" + B + " name", "0-" + B + " code", B + "-" + C + " name", B + "-" + C + " code"),
                subTasks.stream().map(t -> t.get("fromId") + "-" + t.get("toId") + " " + t.get("groupKey"))
                        .collect(Collectors.toList()));
        Map<Object, List<Object>> logsByGroup = subTasks.stream().collect(Collectors.groupingBy(
                t -> t.get("groupKey"), Collectors.mapping(t -> t.get("synclogId"), Collectors.toList())));
        // There are two distinct sync logs in total, one per group, shared by both ranges of that
        // group.
        assertEquals(2, logsByGroup.values().stream().flatMap(List::stream).distinct().count());
        for (List<Object> ids : logsByGroup.values()) {
            assertEquals(ids.get(0), ids.get(1));
            DynamicObject log = QueryServiceHelper.query("bd_vec_synclog", "syncstatus,successcount,totalcount",
                    new QFilter[]{new QFilter("id", "=", ids.get(0))}).get(0);
            assertEquals("SUCCESS", log.getString("syncstatus"));
            // 3 counts A, B and C across both ranges of one group.
            assertEquals(3, log.getInt("successcount"));
            assertEquals(3, log.getInt("totalcount"));
        }
        DynamicObjectCollection groups = BusinessDataServiceHelper.loadSingle(CONFIG, "bd_vec_config")
                .getDynamicObjectCollection("fgentry");
        assertTrue(groups.stream().allMatch(g -> Boolean.TRUE.equals(g.get("inited"))));
        // Sorting puts "code:" before "name:". The code text is the number then the name joined by
        // a space.
        assertEquals(List.of("code:C001 上海华东贸易有限公司", "name:上海华东贸易有限公司"), texts(A));
        // 过滤条件解析失败：任务失败，而不是处理整个实体
        assertThrows(KDBizException.class, () -> new VectorInitServiceImpl()
                .partitionParams(params("entityName", "bd_customer", "initFilterJson", "{\"filterRow\":[")));
    }

    @Test
    void getVectorsRanksTheClosestCustomersVectorsFirst() {
        // With maxResults 3 and minScore 0.5, the two best hits are expected to be A's name and
        // code vectors, in descending score.
        List<Map<String, Object>> hits = search.getVectors(
                params("entityName", "bd_customer", "query", "华东贸易公司", "maxResults", 3, "minScore", 0.5));
        assertEquals(List.of(String.valueOf(A), String.valueOf(A)), List.of(bizId(hits.get(0)), bizId(hits.get(1))));
        assertTrue((Double) hits.get(0).get("score") >= (Double) hits.get(1).get("score"));
    }

    @Test
    void searchCustomerReturnsTheRowWithItsBestVectorScore() {
        // The row score must equal A's best vector score within 1e-9, so a row is scored by its
        // best vector.
        List<Map<String, Object>> rows = search.searchCustomer(params("query", "华东贸易公司", "minScore", 0.5));
        double best = search.getVectors(params("entityName", "bd_customer", "query", "华东贸易公司", "minScore", 0.5))
                .stream().filter(h -> bizId(h).equals(String.valueOf(A)))
                .mapToDouble(h -> (Double) h.get("score")).max().orElseThrow();
        assertEquals(A, rows.get(0).get("id"));
        assertEquals("上海华东贸易有限公司", rows.get(0).get("name"));
        assertEquals(best, (Double) rows.get(0).get("score"), 1e-9);
    }

    @Test
    void searchCustomerByEsFindsTheRowByNumberOrNameWords() {
        // A number query matches only A with a positive score; a word of A's name also ranks A
        // first.
        List<Map<String, Object>> byNumber = search.searchCustomerByES(params("query", "C001"));
        assertEquals(List.of(A), byNumber.stream().map(r -> r.get("id")).collect(Collectors.toList()));
        assertTrue((Double) byNumber.get(0).get("score") > 0);
        assertEquals(A, search.searchCustomerByES(params("query", "华东")).get(0).get("id"));
    }

    @Test
    void refreshByIdsRefreshesChangedSkipsUnchangedAndCleansMissingRows() {
        // B is renamed and C deleted before refreshing A, B and C. Only B counts as processed, A
        // as skipped, and C counts in neither but loses its vectors.
        customer(B, "C002", "北京星辰软件有限公司");
        DeleteServiceHelper.delete("bd_customer", new QFilter("id", "=", C).toArray());
        Map<String, Object> result = sync.refreshByIds(params("entityName", "bd_customer",
                "bizIds", List.of(String.valueOf(A), String.valueOf(B), String.valueOf(C))));
        assertEquals(0, result.get("errorCode"));
        assertEquals(1, result.get("processedCount"));
        assertEquals(1, result.get("skippedCount"));
        assertEquals(List.of("code:C002 北京星辰软件有限公司", "name:北京星辰软件有限公司"), texts(B));
        assertEquals(List.of(), texts(C));
        assertEquals(2, texts(A).size());
        // B's flow records now hold the new texts; C left none behind, so C comes back whole when re-saved
        customer(C, "C003", "广州南方食品集团");
        // B is skipped now that its stored texts match, and the re-saved C is processed again from
        // scratch.
        Map<String, Object> again = sync.refreshByIds(params("entityName", "bd_customer",
                "bizIds", List.of(String.valueOf(B), String.valueOf(C))));
        assertEquals(1, again.get("skippedCount"));
        assertEquals(1, again.get("processedCount"));
    }

    @Test
    void deleteByIdsRemovesVectorsAndFlowRecords() {
        // Uses its own id so A to C are not touched.
        long f = 9_100_106L;
        vectorizedCustomer(f, "C006", "杭州西湖茶叶合作社");
        Map<String, Object> result = sync.deleteByIds(params("entityName", "bd_customer",
                "bizIds", List.of(String.valueOf(f))));
        assertEquals(0, result.get("errorCode"));
        assertEquals(1, result.get("deletedCount"));
        assertEquals(List.of(), texts(f));
        // Deleting also removes the row from the ES search results.
        assertEquals(List.of(), search.searchCustomerByES(params("query", "C006")));
    }

    @Test
    void refreshECServiceVectorizesRowsAndFailsOnEmptyEntityName() throws Exception {
        long d = 9_100_104L;
        customer(d, "C004", "成都天府物流有限公司");
        VectorRefreshECService service = new VectorRefreshECService();
        // The success flag is returned as the value; an empty entityName gives false rather than
        // an exception.
        assertEquals(true, execute(service, "entityName", "bd_customer", "bizIds", List.of(String.valueOf(d))));
        assertEquals(List.of("code:C004 成都天府物流有限公司", "name:成都天府物流有限公司"), texts(d));
        assertEquals(false, execute(service, "entityName", "", "bizIds", List.of(String.valueOf(d))));
    }

    @Test
    void deleteECServiceRemovesVectorsAndFailsOnEmptyEntityName() throws Exception {
        long e = 9_100_105L;
        vectorizedCustomer(e, "C005", "武汉长江钢铁集团");
        VectorDeleteECService service = new VectorDeleteECService();
        assertEquals(true, execute(service, "entityName", "bd_customer", "bizIds", List.of(String.valueOf(e))));
        assertEquals(List.of(), texts(e));
        assertEquals(false, execute(service, "entityName", "", "bizIds", List.of(String.valueOf(e))));
    }

    @Test
    void registerRuleStoresConfiguredOperationsOnceAndRejectsEmptyList() throws Exception {
        VectorRegisterOpBizRuleECService service = new VectorRegisterOpBizRuleECService();
        // Registering twice must still succeed and leave a single rule. Its operations are the
        // config's add operations followed by its delete operations.
        execute(service, "entityNames", List.of("bd_customer"));
        assertEquals(true, execute(service, "entityNames", List.of("bd_customer")));
        DynamicObjectCollection rules = vectorRules();
        assertEquals(1, rules.size());
        assertEquals("save,audit,delete", rules.get(0).getString("operations"));
        // An empty entity list throws KDBizException instead of returning false.
        assertThrows(KDBizException.class, () -> execute(service, "entityNames", List.of()));
    }

    @Test
    void unregisterRuleRemovesItAndRejectsEmptyList() throws Exception {
        // Registers first so the unregister call has a rule to remove.
        execute(new VectorRegisterOpBizRuleECService(), "entityNames", List.of("bd_customer"));
        VectorUnregisterOpBizRuleECService service = new VectorUnregisterOpBizRuleECService();
        assertEquals(true, execute(service, "entityNames", List.of("bd_customer")));
        assertEquals(0, vectorRules().size());
        assertThrows(KDBizException.class, () -> execute(service, "entityNames", List.of()));
    }

    private static void customer(long id, String number, String name) {
        TestData.save("bd_customer", "id", id, "number", number, "name", name);
    }

    private void vectorizedCustomer(long id, String number, String name) {
        // Saves the customer, then refreshes it so it has both vectors before the test acts on it.
        customer(id, number, name);
        sync.refreshByIds(params("entityName", "bd_customer", "bizIds", List.of(String.valueOf(id))));
        assertEquals(2, texts(id).size());
    }

    /** Sorted "groupKey:text" of all vectors of one customer in the collection. */
    private List<String> texts(long id) {
        // The query text hardly matters, since minScore 0.0 admits every vector. maxResults 1000
        // covers the whole collection as long as it stays under 1000 vectors.
        return search.getVectors(params("entityName", "bd_customer", "query", "客户", "maxResults", 1000,
                        "minScore", 0.0)).stream()
                .filter(h -> bizId(h).equals(String.valueOf(id)))
                .map(h -> meta(h).get("groupKey") + ":" + h.get("text")).sorted().collect(Collectors.toList());
    }

    private static String bizId(Map<String, Object> hit) {
        // bizId is kept in the hit's metadata; String.valueOf lets it be compared with string ids
        // whatever type it is stored as.
        return String.valueOf(meta(hit).get("bizId"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> meta(Map<String, Object> hit) {
        return (Map<String, Object>) hit.get("metadata");
    }

    private static DynamicObjectCollection vectorRules() {
        // Only rules of type "VectorUpdate" for bd_customer are counted.
        return QueryServiceHelper.query("bos_opbizruleset", "entitynumber,ruletype,operations", new QFilter[]{
                new QFilter("entitynumber", "=", "bd_customer"), new QFilter("ruletype", "=", "VectorUpdate")});
    }

    private static Object execute(EventualConsistencyService service, Object... nameValues) throws Exception {
        CommonParam param = new CommonParam();
        param.putAll(params(nameValues));
        // The second argument is passed as null. The result must be a Map, or the cast throws, and
        // its "success" value is returned.
        return ((Map<?, ?>) service.execute(param, null)).get("success");
    }
}
