/*
 * Tests customer-material lookup in tiers: customer first, then customer group, then material
 * numbers alone. data saves customers, groups, customer-material bills with different statuses and
 * enable flags, and two sales-info rows for material MA. The tests then check which material
 * numbers each tier returns and that the sales unit comes only from the enabled sales-info row.
 */
package kd.bd.sbd.mservice;

import static kd.bd.sbd.mservice.TestData.obj;
import static kd.bd.sbd.mservice.TestData.rows;
import static kd.bd.sbd.mservice.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * All ids carry the 71 suffix or 7_100_xxx range so these rows do not collide with data saved by
 * other tests.
 */
class BaseDataSearchServiceImplTest {

    /**
     * Every entry row uses this one customer material code, and search always asks for it, so
     * results differ only by tier and status.
     */
    private static final String CUSMAT = "CM-71";
    /**
     * A real instance, not a mock, so the test runs against the saved data.
     */
    private final BaseDataSearchServiceImpl service = new BaseDataSearchServiceImpl();

    @BeforeAll
    static void data() {
        // 客户行 id 与主 id 不同：客户层按主 id 匹配
        save("bd_customer", "id", 7_100_001L, "number", "C1-71", "masterid", 7_100_002L);
        // C2 exists but no bill refers to it, which forces the fall-through to the group tier.
        save("bd_customer", "id", 7_100_003L, "number", "C2-71", "masterid", 7_100_003L);
        // G2 has no bill, so a search with G2 and an unknown customer reaches the number-only
        // tier.
        save("bd_customergroup", "id", 7_100_101L, "number", "G1-71");
        save("bd_customergroup", "id", 7_100_102L, "number", "G2-71");
        // 客户层不要求已生效
        doc(7_100_201L, "A", "customer", obj("bd_customer", "id", 7_100_001L, "masterid", 7_100_002L),
                entry("MA", "1"));
        // Status C on a group bill is the only thing that separates it from bill 7_100_203, which
        // has status A.
        doc(7_100_202L, "C", "customergroup", obj("bd_customergroup", "id", 7_100_101L), entry("MB", "1"));
        doc(7_100_203L, "A", "customergroup", obj("bd_customergroup", "id", 7_100_101L), entry("ME", "1"));
        // Bill with no customer or group, holding one enabled (MD) and one disabled (MF) row, to
        // exercise the number-only tier.
        doc(7_100_204L, "C", null, null, entry("MD", "1"), entry("MF", "0"));
        // Enabled sales info for master 7_100_301 (material MA) with unit pcs; the expected map
        // requires its id and unit.
        save("bd_materialsalinfo", "id", 7_100_401L, "masterid", 7_100_301L, "enable", "1",
                "salesunit", obj("bd_measureunits", "id", 7_100_501L, "name", "个", "number", "pcs"));
        // Same master but disabled, so its unit box and id 7_100_402 must not appear in the
        // result.
        save("bd_materialsalinfo", "id", 7_100_402L, "masterid", 7_100_301L, "enable", "0",
                "salesunit", obj("bd_measureunits", "id", 7_100_502L, "name", "箱", "number", "box"));
    }

    // multiField: customer / customergroup（多选基础资料，行上 fbasedataid），null 为都不填
    private static void doc(long id, String status, String multiField, DynamicObject target,
                            DynamicObject... entries) {
        // The bill's entry rows are nested as entryentity and saved together with the header.
        DynamicObject doc = obj("bd_customermaterial", "id", id, "status", status, "entryentity", rows(entries));
        if (multiField != null) {
            // Customer and group are multi-select fields, so the target sits in a mulbasedata row
            // under fbasedataid.
            doc.set(multiField, rows(obj("mulbasedata", "fbasedataid", target)));
        }
        SaveServiceHelper.save(new DynamicObject[]{doc});
    }

    // 物料编码 MA/MB/... 对应 id 7_100_301 起
    private static DynamicObject entry(String matNumber, String enable) {
        // The second letter indexes "ABDEF": MA gives 7_100_301, MB 7_100_302, MD 7_100_303, ME
        // 7_100_304, MF 7_100_305; a letter not in the string gives index -1, so 7_100_300.
        long matId = 7_100_301L + "ABDEF".indexOf(matNumber.charAt(1));
        // Name and model are built from the number, so the expected values in the tests can be
        // written straight from it.
        return obj("entryentity", "cusmat", CUSMAT, "cusmatname", "客户物料" + matNumber, "cusmatmod", "型号",
                "isenable", enable, "material", obj("bd_material", "id", matId, "number", matNumber,
                        "name", "物料" + matNumber, "modelnum", "S-" + matNumber));
    }

    private List<Map<String, Object>> search(String customer, String group) {
        Map<String, Object> p = new HashMap<>();
        p.put("customerNumber", customer);
        p.put("customerGroupNumber", group);
        // A one-element list of customer material codes, the same code as every saved entry row.
        p.put("cusMaterialNumberList", List.of(CUSMAT));
        return service.searchCustomerMaterial(p);
    }

    private static Set<Object> numbers(List<Map<String, Object>> result) {
        // Collected into a set, so the assertions ignore order and duplicates.
        return result.stream().map(m -> m.get("materialNumber")).collect(Collectors.toSet());
    }

    @Test
    void searchesByCustomerAndAddsEnabledSalesUnit() {
        // C1-71 matches bill 7_100_201 by master id, so the customer tier answers even though G1
        // also has bills.
        List<Map<String, Object>> result = search("C1-71", "G1-71");
        Map<String, Object> expected = new HashMap<>();
        expected.put("cusMatNumber", CUSMAT);
        expected.put("cusMatName", "客户物料MA");
        expected.put("cusMatModel", "型号");
        expected.put("materialMasterId", 7_100_301L);
        expected.put("materialNumber", "MA");
        expected.put("materialName", "物料MA");
        expected.put("specification", "S-MA");
        expected.put("salesUnitId", 7_100_501L);
        expected.put("salesUnitName", "个");
        expected.put("salesUnitNumber", "pcs");
        // materialId is the id of the enabled sales-info row as a string, 7_100_401 shown as
        // "7100401", not the material master id.
        expected.put("materialId", "7100401");
        // Equality on a one-element list fails if any extra row or key appears, such as a second
        // material or the disabled unit.
        assertEquals(List.of(expected), result);
    }

    @Test
    void fallsThroughTiersWhenATierFindsNothing() {
        // 客户存在但无资料 → 客户分组层（仅已生效）
        assertEquals(Set.of("MB"), numbers(search("C2-71", "G1-71")));
        // 客户不存在、分组无资料 → 仅按编码（已生效且启用的行）
        List<Map<String, Object>> byNumber = search("NONE-71", "G2-71");
        // MB comes from group bill 7_100_202 and MD from bill 7_100_204; MA and ME are left out
        // because their bills have status A, and MF because its row is disabled.
        assertEquals(Set.of("MB", "MD"), numbers(byNumber));
        // 无销售信息时不带销售单位键
        byNumber.forEach(m -> assertFalse(m.containsKey("salesUnitId")));
    }
}
