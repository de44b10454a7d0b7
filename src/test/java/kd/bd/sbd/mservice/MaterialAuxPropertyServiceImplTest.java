/*
 * Tests MaterialAuxPropertyServiceImpl against records saved once in data(). The records are one
 * material with auxiliary properties of value types 1, 2 and 3, an assistant-data detail with its
 * group, and a brand record. Every test reads that shared setup. The value-entry and flex-property
 * records are saved inside the single test that needs them. Expected results are built with map()
 * and compared whole, so extra keys, missing keys or a different list order all fail the
 * assertion.
 */
package kd.bd.sbd.mservice;

import static kd.bd.sbd.mservice.TestData.obj;
import static kd.bd.sbd.mservice.TestData.rows;
import static kd.bd.sbd.mservice.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MaterialAuxPropertyServiceImplTest {

    private static final long MATERIAL = 7_200_001L;
    private static final long AUX1 = 7_200_011L;  // 值类型 1：基础资料
    private static final long AUX2 = 7_200_012L;  // 值类型 2：辅助资料
    private static final long ORG = 7_200_901L;
    private static final long DETAIL = 7_200_031L;
    private static final long BRAND = 7_200_071L;

    private final MaterialAuxPropertyServiceImpl service = new MaterialAuxPropertyServiceImpl();

    @BeforeAll
    static void data() {
        // AUX1 has value type 1, so the expected source is its valuesource "bd_brand72". Its
        // assistanttype "wrong" must never show up in a result.
        save("bd_auxproperty", "id", AUX1, "number", "AP1-72", "name", "品牌", "valuetype", "1",
                "valuesource", "bd_brand72", "assistanttype", "wrong", "flexfield", "f72_1",
                "createorg", obj("bos_org", "id", ORG));
        // AUX2 has value type 2, so the expected source is its assistanttype "asst72" and its
        // valuesource "wrong" must not appear. It has no createorg, unlike AUX1.
        save("bd_auxproperty", "id", AUX2, "number", "AP2-72", "name", "颜色", "valuetype", "2",
                "valuesource", "wrong", "assistanttype", "asst72", "flexfield", "f72_2");
        // A type-3 property with no source fields; getAuxPropertyByMaterialId is expected to leave
        // it out.
        save("bd_auxproperty", "id", 7_200_013L, "number", "AP3-72", "name", "文本", "valuetype", "3");
        // Entry rows are saved in the order AUX1, AUX2, type 3, and the expected list in the first
        // test keeps that order.
        save("bd_material", "id", MATERIAL, "auxptyentry", rows(auxPty(AUX1), auxPty(AUX2), auxPty(7_200_013L)));
        save("bos_assistantdatagroup", "id", 7_200_041L, "number", "G-72", "fbizcloudid", "CLOUD-72");
        // The inline group repeats the number and fbizcloudid of the group saved above.
        // getAuxPtyDataId matches on these fields, and getAuxptyValueByAuxId copies them as
        // groupnumber and groupfbizcloudid.
        save("bos_assistantdata_detail", "id", DETAIL, "number", "V1-72", "name", "红",
                "createorg", obj("bos_org", "id", ORG),
                "group", obj("bos_assistantdatagroup", "id", 7_200_041L, "number", "G-72", "fbizcloudid", "CLOUD-72"));
        // bd_brand72 is the entity named by AUX1's valuesource, so decoding a type-1 bill value
        // loads BRAND from here.
        save("bd_brand72", "id", BRAND, "number", "B-72", "name", "品牌一");
    }

    /**
     * Builds one material aux entry row whose auxpty refers to the property by id only.
     */
    private static DynamicObject auxPty(long id) {
        return obj("auxptyentry", "auxpty", obj("bd_auxproperty", "id", id));
    }

    /**
     * One value row of a bd_auxptyvalue entry; enable is the string "1" or "0", and the test
     * expects it back unchanged as isenable.
     */
    private static DynamicObject value(long id, String number, String name, String enable) {
        return obj("entryentity", "auxptyvalueid", id, "apvaluenum", number, "apvaluenames", name, "isenable", enable);
    }

    /**
     * Pairs are read as name, value. An odd count throws ArrayIndexOutOfBoundsException, and a
     * repeated name keeps its last value.
     */
    private static Map<String, Object> map(Object... nv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < nv.length; i += 2) {
            m.put((String) nv[i], nv[i + 1]);
        }
        return m;
    }

    @Test
    void auxPropertiesOfMaterialKeepTypes1And2WithTheirSource() {
        // Only AUX1 and AUX2 are expected, with ids as Long and valuetype as the saved string.
        assertEquals(List.of(
                map("id", AUX1, "number", "AP1-72", "name", "品牌", "valuetype", "1", "valuesource", "bd_brand72"),
                map("id", AUX2, "number", "AP2-72", "name", "颜色", "valuetype", "2", "valuesource", "asst72")),
                service.getAuxPropertyByMaterialId(MATERIAL));
    }

    @Test
    void auxValuesOfType2CarryAssistantDataGroup() {
        // Two value rows: DETAIL matches the saved assistant detail, while 7_200_032 has no detail
        // record.
        save("bd_auxptyvalue", "id", 7_200_021L, "material", obj("bd_material", "id", MATERIAL),
                "auxpty", obj("bd_auxproperty", "id", AUX2), "entryentity", rows(
                        value(DETAIL, "V1-72", "红", "1"), value(7_200_032L, "V2-72", "蓝", "0")));
        // The DETAIL row is expected to gain createorg ORG and the group number and cloud id taken
        // from the detail record.
        assertEquals(List.of(
                map("id", DETAIL, "number", "V1-72", "name", "红", "isenable", "1",
                        "createorg", ORG, "groupnumber", "G-72", "groupfbizcloudid", "CLOUD-72"),
                // 无辅助资料明细的值不带分组信息
                map("id", 7_200_032L, "number", "V2-72", "name", "蓝", "isenable", "0")),
                service.getAuxptyValueByAuxId(MATERIAL, AUX2));
    }

    @Test
    void billAuxValuesAreDecodedByValueType() {
        // Both rows share hg 7_200_061. Their auxproptype equals the flexfield of AUX1 or AUX2,
        // which names the property, and auxpropval holds the record id.
        save("bd_flexauxprop_bd", "id", 7_200_051L, "hg", 7_200_061L, "auxproptype", "f72_1", "auxpropval", BRAND);
        save("bd_flexauxprop_bd", "id", 7_200_052L, "hg", 7_200_061L, "auxproptype", "f72_2", "auxpropval", DETAIL);
        // 7_200_062 has no flex rows and must be missing from the result map, not mapped to an
        // empty list.
        Map<Long, List<Map<String, Object>>> result = service.getAuxPtyByBillAuxId(List.of(7_200_061L, 7_200_062L));
        // For type 1, valueentity is the property's valuesource. For type 2 it is always
        // bos_assistantdata_detail, not the assistanttype "asst72".
        assertEquals(Map.of(7_200_061L, List.of(
                map("auxId", AUX1, "valuetype", "1", "valueentity", "bd_brand72", "auxnumber", "AP1-72",
                        "auxname", "品牌", "basedataid", BRAND, "basedatanumber", "B-72", "basedataname", "品牌一"),
                map("auxId", AUX2, "valuetype", "2", "valueentity", "bos_assistantdata_detail", "auxnumber", "AP2-72",
                        "auxname", "颜色", "basedataid", DETAIL, "basedatanumber", "V1-72", "basedataname", "红"))),
                result);
    }

    @Test
    void auxDataIdByNumberAndOrg() {
        // A property is found by number plus createorg. A detail also needs groupnumber and
        // groupfbizcloudid.
        assertEquals(AUX1, service.getAuxPtyDataId("bd_auxproperty", map("number", "AP1-72", "createorg", ORG)));
        assertEquals(DETAIL, service.getAuxPtyDataId("bos_assistantdata_detail", map("number", "V1-72",
                "createorg", ORG, "groupnumber", "G-72", "groupfbizcloudid", "CLOUD-72")));
    }

    @Test
    void auxDataIdIsZeroWhenAnythingIsMissingOrNotFound() {
        String detail = "bos_assistantdata_detail";
        // Each call drops or mismatches one key and expects 0L rather than an exception. For
        // example, createorg 1L instead of ORG, or cloud id "OTHER".
        assertEquals(0L, service.getAuxPtyDataId("bd_auxproperty", map("number", "AP1-72")));
        assertEquals(0L, service.getAuxPtyDataId("bd_auxproperty", map("createorg", ORG)));
        assertEquals(0L, service.getAuxPtyDataId("bd_auxproperty", map("number", "AP1-72", "createorg", 1L)));
        assertEquals(0L, service.getAuxPtyDataId(detail, map("number", "V1-72", "createorg", ORG,
                "groupnumber", "G-72")));
        assertEquals(0L, service.getAuxPtyDataId(detail, map("number", "V1-72", "createorg", ORG,
                "groupnumber", "G-72", "groupfbizcloudid", "OTHER")));
        assertEquals(0L, service.getAuxPtyDataId(detail, map("number", "V1-72", "createorg", 1L,
                "groupnumber", "G-72", "groupfbizcloudid", "CLOUD-72")));
        // An entity other than bd_auxproperty or bos_assistantdata_detail also gives 0L, even with
        // keys that match AUX1.
        assertEquals(0L, service.getAuxPtyDataId("bd_material", map("number", "AP1-72", "createorg", ORG)));
    }
}
