/*
 * Tests RecPayDimensionServiceImpl, which works over three linked kinds of record. Dimension
 * members map a joined base-data entity to field paths per business bill: matfieldkey for the
 * material-side entry, and an optional prfieldkey for the pay entry. Dimensions list members, and
 * core bills point at a dimension through recdimension. data() saves the shared members,
 * dimensions and two sales orders once, and two tests add more records of their own. Transfer
 * results are keyed by bill id. Each carries a success flag, a message, the dimension id and
 * values nested as target entry, entry id, field name and id.
 */
package kd.bd.sbd.mservice;

import static kd.bd.sbd.mservice.TestData.obj;
import static kd.bd.sbd.mservice.TestData.rows;
import static kd.bd.sbd.mservice.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import kd.bd.sbd.mservice.api.RecPayDimTransferResult;
import kd.bos.dataentity.entity.DynamicObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RecPayDimensionServiceImplTest {

    private static final String AR = "ar_finarbill";
    private static final String SO = "sm_salorder";
    private static final long DIM1 = 7_300_011L;  // 仅物料
    private static final long DIM2 = 7_300_012L;  // 物料 + 项目（订单端有 payentry）
    private static final long ORDER1 = 7_300_100L;
    private static final long ORDER2 = 7_300_200L;

    private final RecPayDimensionServiceImpl service = new RecPayDimensionServiceImpl();

    @BeforeAll
    static void data() {
        // The material member maps AR to detailentry.material and SO to billentry.material, with
        // no prfieldkey for either bill.
        save("bd_recpaydimember", "id", 7_300_001L, "joinbasedata", obj("bos_entityobject", "id", "bd_material"),
                "colmap", rows(colmap(AR, "detailentry.material", null), colmap(SO, "billentry.material", null)));
        // Only SO has a prfieldkey for the project member. AR has none, which is what makes a
        // pay-entry source fall back to AR's matentry path.
        save("bd_recpaydimember", "id", 7_300_002L, "joinbasedata", obj("bos_entityobject", "id", "bd_project"),
                "colmap", rows(colmap(AR, "detailentry.project", null),
                        colmap(SO, "billentry.project", "payentry.project")));
        save("bd_recpaydimension", "id", DIM1, "recpaydimentry", rows(member(7_300_001L)));
        save("bd_recpaydimension", "id", DIM2, "recpaydimentry", rows(member(7_300_001L), member(7_300_002L)));
        // ORDER1 uses DIM1 and has two material rows. Each material's master id is 1000 above its
        // id, so 7_300_501 gives 7_301_501.
        save(SO, "id", ORDER1, "recdimension", obj("bd_recpaydimension", "id", DIM1), "billentry", rows(
                obj("billentry", "id", 7_300_101L, "material", material(7_300_501L)),
                obj("billentry", "id", 7_300_102L, "material", material(7_300_502L))));
        // 7_300_201 同时出现在物料分录与收付分录
        save(SO, "id", ORDER2, "recdimension", obj("bd_recpaydimension", "id", DIM2), "billentry", rows(
                obj("billentry", "id", 7_300_201L, "material", material(7_300_503L), "project", project(7_300_601L)),
                obj("billentry", "id", 7_300_202L, "material", material(7_300_504L), "project", project(7_300_602L))),
                "payentry", rows(obj("payentry", "id", 7_300_211L, "project", project(7_300_603L)),
                        obj("payentry", "id", 7_300_201L, "project", project(7_300_604L))));
    }

    /**
     * One colmap row; pr may be null when the bill has no pay-entry path.
     */
    private static DynamicObject colmap(String bill, String mat, String pr) {
        return obj("colmap", "businessbill", obj("bos_entityobject", "id", bill), "matfieldkey", mat, "prfieldkey", pr);
    }

    private static DynamicObject member(long id) {
        return obj("recpaydimentry", "rpdimember", obj("bd_recpaydimember", "id", id));
    }

    // 物料主 id = id + 1000
    private static DynamicObject material(long id) {
        // The master is a separate bd_material reference, so a path ending in .masterid yields
        // 7_301_501 for material 7_300_501.
        return obj("bd_material", "id", id, "masterid", obj("bd_material", "id", id + 1000));
    }

    private static DynamicObject project(long id) {
        return obj("bd_project", "id", id);
    }

    /**
     * LinkedHashSet only keeps insertion order; set equality in the asserts ignores order.
     */
    private static Set<String> set(String... values) {
        return new LinkedHashSet<>(List.of(values));
    }

    @Test
    void dimensionFieldsGroupedByEntry() {
        // Every SO path of DIM2, from both matfieldkey and prfieldkey, is expected under the
        // path's leading entry name.
        assertEquals(Map.of("billentry", set("billentry.material", "billentry.project"),
                        "payentry", set("payentry.project")),
                service.getRecPayDimensionFields(SO, DIM2));
        // 7_300_999 has no dimension record and must be absent from the batch result.
        assertEquals(Map.of(DIM1, Map.of("detailentry", set("detailentry.material")),
                        DIM2, Map.of("detailentry", set("detailentry.material", "detailentry.project"))),
                service.batchGetRecPayDimensionFields(AR, List.of(DIM1, DIM2, 7_300_999L)));
    }

    @Test
    void dimensionFieldMappingByMemberCode() {
        // Mapping is keyed first by matentry or prentry, then by the joined entity id, with the
        // bill's path as the value.
        assertEquals(Map.of("matentry", Map.of("bd_material", "billentry.material", "bd_project", "billentry.project"),
                        "prentry", Map.of("bd_project", "payentry.project")),
                service.getDimFieldMapping(SO, DIM2));
        // AR has no prfieldkey, so no prentry key is expected for either dimension.
        assertEquals(Map.of(DIM1, Map.of("matentry", Map.of("bd_material", "detailentry.material")),
                        DIM2, Map.of("matentry", Map.of("bd_material", "detailentry.material",
                                "bd_project", "detailentry.project"))),
                service.batchGetDimFieldMappings(AR, List.of(DIM1, DIM2)));
    }

    // 销售订单物料主 id 传到应收单 detailentry
    @Test
    void transfersSalesOrderMaterialMasterIdToFinArBill() throws Exception {
        // The request maps a core bill id to the ids of the entry rows to transfer.
        Map<Long, Set<Long>> request = Map.of(ORDER1, Set.of(7_300_101L));
        RecPayDimTransferResult result = service.transferRecPayDimension(AR, SO, request).get(ORDER1);
        assertTrue(result.isSuccess());
        assertEquals(DIM1, result.getRecPayDimensionId());
        // The target field name is the last segment of AR's path, "material". Its value is the
        // master id 7_301_501 of material 7_300_501, read from the SO row 7_300_101.
        assertEquals(Map.of("detailentry", Map.of(7_300_101L, Map.of("material", 7_301_501L))),
                result.getEntryFieldValues());

        // The JSON form keys bills and entry ids as strings, so the pointer path uses 7300101
        // written out.
        JsonNode json = new ObjectMapper().readTree(service.transferRecPayDimensionAsJson(AR, SO, request));
        JsonNode order = json.get(String.valueOf(ORDER1));
        assertTrue(order.get("success").asBoolean());
        assertEquals(7_301_501L, order.at("/entryFieldValues/detailentry/7300101/material").asLong());
    }

    /**
     * Transfers the given entry ids in order for one bill and fails with the service message if
     * unsuccessful. It returns the target's detailentry map for AR and billentry otherwise.
     */
    private Map<Long, Map<String, Object>> transfer(String target, String core, long bill, Long... entryIds) {
        RecPayDimTransferResult r = service.transferRecPayDimension(target, core,
                Map.of(bill, new LinkedHashSet<>(List.of(entryIds)))).get(bill);
        assertTrue(r.isSuccess(), r.getMessage());
        return r.getEntryFieldValues().get(target.equals(AR) ? "detailentry" : "billentry");
    }

    @Test
    void transferPathRules() {
        // 首个 id 定位分录：payentry 行，其余分录的 id 被忽略；目标无 prentry 时回落到 matentry
        assertEquals(Map.of(7_300_211L, Map.of("project", 7_300_603L)),
                transfer(AR, SO, ORDER2, 7_300_211L, 7_300_202L));
        // 物料分录优先于收付分录
        assertEquals(Map.of(7_300_201L, Map.of("material", 7_301_503L, "project", 7_300_601L)),
                transfer(AR, SO, ORDER2, 7_300_201L));
        // 应收单为核心单据：不加 .masterid
        save(AR, "id", 7_300_300L, "recdimension", obj("bd_recpaydimension", "id", DIM1),
                "detailentry", rows(obj("detailentry", "id", 7_300_301L, "material", material(7_300_505L))));
        // SO is the target here, so values land in billentry. The expected value is the material's
        // own id 7_300_505, not 7_301_505.
        assertEquals(Map.of(7_300_301L, Map.of("material", 7_300_505L)), transfer(SO, AR, 7_300_300L, 7_300_301L));
        // 核心端路径以 .id 结尾：取末级对象的 id
        save("bd_recpaydimember", "id", 7_300_003L, "joinbasedata", obj("bos_entityobject", "id", "bd_customer"),
                "colmap", rows(colmap(AR, "detailentry.customer", null), colmap(SO, "billentry.customer.id", null)));
        // A dimension with only the customer member, so the transfer reads no material or project
        // path.
        save("bd_recpaydimension", "id", 7_300_013L, "recpaydimentry", rows(member(7_300_003L)));
        save(SO, "id", 7_300_510L, "recdimension", obj("bd_recpaydimension", "id", 7_300_013L), "billentry",
                rows(obj("billentry", "id", 7_300_511L, "customer", obj("bd_customer", "id", 7_300_701L))));
        // SO's path billentry.customer.id gives the customer id 7_300_701. It is written under
        // "customer", the last segment of AR's path detailentry.customer.
        assertEquals(Map.of(7_300_511L, Map.of("customer", 7_300_701L)), transfer(AR, SO, 7_300_510L, 7_300_511L));
    }

    /**
     * Requires a result entry for the bill even when it failed, then checks the exact message
     * text.
     */
    private static void assertFail(Map<Long, RecPayDimTransferResult> results, long bill, String message) {
        RecPayDimTransferResult r = results.get(bill);
        assertNotNull(r, "no result for bill " + bill);
        assertFalse(r.isSuccess());
        assertEquals(message, r.getMessage());
    }

    @Test
    void transferFailureReasons() {
        Map<Long, Set<Long>> order1 = Map.of(ORDER1, Set.of(7_300_101L));
        // A blank (" ") or empty target or core bill name gives "参数不完整" for every requested bill.
        assertFail(service.transferRecPayDimension(" ", SO, order1), ORDER1, "参数不完整");
        assertFail(service.transferRecPayDimension(AR, "", order1), ORDER1, "参数不完整");
        // A core bill that no member's colmap mentions fails with its name appended to the
        // message.
        assertFail(service.transferRecPayDimension(AR, "xx_bill", order1), ORDER1,
                "核心单据未配置收款维度字段映射:xx_bill");

        // This order has no recdimension, so it fails with "核心单据收款维度为空" rather than giving an
        // empty success.
        save(SO, "id", 7_300_400L, "billentry", rows(obj("billentry", "id", 7_300_401L)));
        assertFail(service.transferRecPayDimension(AR, SO, Map.of(7_300_400L, Set.of(7_300_401L))),
                7_300_400L, "核心单据收款维度为空");
        // 仅请求不存在的单据，也要给出结果
        assertFail(service.transferRecPayDimension(AR, SO, Map.of(7_300_998L, Set.of(1L))),
                7_300_998L, "核心单据不存在:sm_salorder#7300998");
    }
}
