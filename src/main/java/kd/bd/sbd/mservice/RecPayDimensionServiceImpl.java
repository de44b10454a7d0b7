/*
 * Works out which field paths on a given business entity the members of a receipt/payment
 * dimension map to, and uses those mappings to copy dimension values from core bills onto a target
 * entity. Each lookup loads the dimension records, collects member ids from their "recpaydimentry"
 * rows, loads all members in one cached batch, and keeps only the "colmap" rows whose business
 * bill equals the requested entity. transferRecPayDimension chains these steps. It reads each core
 * bill's dimension from its header, builds core-side mappings (material paths get ".masterid" for
 * supply-chain entities) and target-side mappings, and loads the core bills once with the union of
 * the needed fields. It then passes each bill to RecPayDimTransferHelper.transfer. The two static
 * collections filled in the class initializer are the only shared state, and the shown methods
 * only read them.
 */
package kd.bd.sbd.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.mservice.api.RecPayDimTransferResult;
import kd.bd.sbd.mservice.api.RecPayDimensionService;
import kd.bd.sbd.mservice.helper.RecPayDimTransferHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <p>
 * Description  : 收付款维度服务实现类
 * </p>
 */
public class RecPayDimensionServiceImpl implements RecPayDimensionService {

    /** 核心单据实体 → 收款维度字段映射 */
    private static final Map<String, String> CORE_ENTITY_DIM_FIELD_MAP = new HashMap<String, String>();

    /** 供应链核心单据实体列表（转金融时需转换字段路径） */
    private static final List<String> SCM_CORE_ENTITIES;

    /** 收款账户维度实体 */
    private static final String ENTITY_DIMENSION = "bd_recpaydimension";

    /** 收款账户维度成员实体 */
    private static final String ENTITY_DIM_MEMBER = "bd_recpaydimember";

    static {
        // Each core entity maps to the header field that holds its dimension reference, either
        // "recdimension" or "paydimension"; transferRecPayDimension fails every bill of a core
        // entity not listed here, before any load.
        CORE_ENTITY_DIM_FIELD_MAP.put("ar_finarbill", "recdimension");
        CORE_ENTITY_DIM_FIELD_MAP.put("ap_finapbill", "paydimension");
        CORE_ENTITY_DIM_FIELD_MAP.put("sm_salorder", "recdimension");
        CORE_ENTITY_DIM_FIELD_MAP.put("pm_purorderbill", "paydimension");
        CORE_ENTITY_DIM_FIELD_MAP.put("conm_salcontract", "recdimension");
        CORE_ENTITY_DIM_FIELD_MAP.put("conm_purcontract", "paydimension");

        // Only these four entities get ".masterid" appended to material paths in
        // batchGetDimFieldMappings4FinTransfer; the other two keys of the map above keep their
        // configured paths.
        SCM_CORE_ENTITIES = Arrays.asList("sm_salorder", "pm_purorderbill", "conm_salcontract", "conm_purcontract");
    }

    /**
     * Groups the paths that a dimension's members map onto entityNumber by the path's first
     * segment, e.g. "entry.material" is filed under "entry" and "org", which has no dot, under
     * "org". A blank entity, a null or zero id, a missing dimension or no entry rows all give an
     * empty map.
     */
    @Override
    public Map<String, LinkedHashSet<String>> getRecPayDimensionFields(String entityNumber, Long recPayDimensionId) {
        if (StringUtils.isBlank(entityNumber)) {
            return new HashMap<String, LinkedHashSet<String>>(0);
        }
        // Zero is rejected along with null, matching the member loop below, which skips id 0.
        if (recPayDimensionId == null || recPayDimensionId.equals(0L)) {
            return new HashMap<String, LinkedHashSet<String>>(0);
        }

        // 1. 加载收款账户维度单据
        DynamicObject dimensionObj = BusinessDataServiceHelper.loadSingleFromCache(recPayDimensionId, ENTITY_DIMENSION);
        if (dimensionObj == null) {
            return new HashMap<String, LinkedHashSet<String>>(0);
        }

        // 2. 收集维度成员 ID
        DynamicObjectCollection dimEntries = dimensionObj.getDynamicObjectCollection("recpaydimentry");
        if (dimEntries == null || dimEntries.isEmpty()) {
            return new HashMap<String, LinkedHashSet<String>>(0);
        }

        Map<String, LinkedHashSet<String>> result = new HashMap<String, LinkedHashSet<String>>();
        List<Object> memberIds = new ArrayList<Object>(dimEntries.size());
        for (DynamicObject dimEntry : dimEntries) {
            // Rows without a member reference, or with id 0, are skipped, so a dimension whose
            // rows are all blank returns an empty map before any member load.
            DynamicObject memberRef = dimEntry.getDynamicObject("rpdimember");
            if (memberRef == null) {
                continue;
            }
            long memberId = memberRef.getLong("id");
            if (memberId != 0L) {
                memberIds.add(memberId);
            }
        }
        if (memberIds.isEmpty()) {
            return result;
        }

        // 3. 加载所有维度成员
        Map<Object, DynamicObject> memberMap = BusinessDataServiceHelper.loadFromCache(memberIds.toArray(),
                ENTITY_DIM_MEMBER);
        if (memberMap == null || memberMap.isEmpty()) {
            return result;
        }

        // 4. 遍历所有维度成员的 colmap，收集目标表字段
        // 按字段路径首段聚合字段
        for (DynamicObject memberObj : memberMap.values()) {
            DynamicObjectCollection memberEntries = memberObj.getDynamicObjectCollection("colmap");
            if (memberEntries == null || memberEntries.isEmpty()) {
                continue;
            }
            for (DynamicObject memberEntry : memberEntries) {
                // 过滤：只处理 entityNumber 对应的映射
                String bizBill = memberEntry.getString("businessbill.id");
                if (!entityNumber.equals(bizBill)) {
                    continue;
                }

                // Both the matfieldkey and prfieldkey paths go into the same result map, so paths
                // sharing a first segment land in one set, in row order with mat before pr; sets
                // drop identical paths coming from several members.
                String matFieldKey = memberEntry.getString("matfieldkey");
                if (StringUtils.isNotBlank(matFieldKey)) {
                    // The split uses an escaped literal dot; a path without a dot yields itself as
                    // the key.
                    String sourceEntityKey = matFieldKey.split("\\.")[0];
                    Set<String> matFieldSet = result.computeIfAbsent(sourceEntityKey, k -> new LinkedHashSet<>());
                    matFieldSet.add(matFieldKey);
                }
                String prFieldKey = memberEntry.getString("prfieldkey");
                if (StringUtils.isNotBlank(prFieldKey)) {
                    String sourceEntityKey = prFieldKey.split("\\.")[0];
                    Set<String> prFieldSet = result.computeIfAbsent(sourceEntityKey, k -> new LinkedHashSet<>());
                    prFieldSet.add(prFieldKey);
                }
            }
        }
        return result;
    }

    /**
     * Same grouping as getRecPayDimensionFields for many dimensions, with one load for the
     * dimensions and one for all their members. Dimensions that are not found, or that have no
     * usable member rows, are absent from the result; a dimension whose members map nothing to
     * entityNumber gets an empty inner map.
     */
    @Override
    public Map<Long, Map<String, LinkedHashSet<String>>> batchGetRecPayDimensionFields(String entityNumber, Collection<Long> recPayDimensionIds) {
        // Presized to the input count; a null collection gives capacity 0 so the guard below can
        // still return this map.
        Map<Long, Map<String, LinkedHashSet<String>>> result = new HashMap<Long, Map<String, LinkedHashSet<String>>>(
                recPayDimensionIds == null ? 0 : recPayDimensionIds.size());
        if (StringUtils.isBlank(entityNumber) || recPayDimensionIds == null || recPayDimensionIds.isEmpty()) {
            return result;
        }

        // 1. 批量加载所有收款维度单据
        Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache(recPayDimensionIds.toArray(), ENTITY_DIMENSION);
        if (dimensionMap == null || dimensionMap.isEmpty()) {
            return result;
        }

        // 2. 收集所有维度的成员 ID
        Map<Long, List<Object>> dimToMemberIds = new HashMap<Long, List<Object>>(dimensionMap.size());
        List<Object> allMemberIds = new ArrayList<Object>();
        for (Map.Entry<Object, DynamicObject> entry : dimensionMap.entrySet()) {
            // The cast relies on the returned map being keyed by the Long ids that were passed in.
            Long dimId = (Long) entry.getKey();
            DynamicObject dimensionObj = entry.getValue();
            DynamicObjectCollection dimEntries = dimensionObj.getDynamicObjectCollection("recpaydimentry");
            if (dimEntries == null || dimEntries.isEmpty()) {
                continue;
            }
            List<Object> memberIds = new ArrayList<Object>(dimEntries.size());
            for (DynamicObject dimEntry : dimEntries) {
                DynamicObject memberRef = dimEntry.getDynamicObject("rpdimember");
                if (memberRef == null) {
                    continue;
                }
                long memberId = memberRef.getLong("id");
                if (memberId != 0L) {
                    memberIds.add(memberId);
                    // Each id is kept both per dimension and in the combined list; a member shared
                    // by two dimensions is listed twice but its paths are added to each
                    // dimension's result separately.
                    allMemberIds.add(memberId);
                }
            }
            if (!memberIds.isEmpty()) {
                dimToMemberIds.put(dimId, memberIds);
            }
        }
        if (allMemberIds.isEmpty()) {
            return result;
        }

        // 3. 一次批量加载所有维度成员
        Map<Object, DynamicObject> memberMap = BusinessDataServiceHelper.loadFromCache(allMemberIds.toArray(), ENTITY_DIM_MEMBER);
        if (memberMap == null || memberMap.isEmpty()) {
            return result;
        }

        // 4. 按维度聚合字段
        for (Map.Entry<Long, List<Object>> dimEntry : dimToMemberIds.entrySet()) {
            Long dimId = dimEntry.getKey();
            List<Object> memberIds = dimEntry.getValue();
            Map<String, LinkedHashSet<String>> dimResult = new HashMap<String, LinkedHashSet<String>>();
            for (Object memberId : memberIds) {
                // Members the batch load did not return are skipped, so a dimension can end with
                // fewer paths than it has member rows.
                DynamicObject memberObj = memberMap.get(memberId);
                if (memberObj == null) {
                    continue;
                }
                DynamicObjectCollection memberEntries = memberObj.getDynamicObjectCollection("colmap");
                if (memberEntries == null || memberEntries.isEmpty()) {
                    continue;
                }
                for (DynamicObject memberEntry : memberEntries) {
                    // 只处理 entityNumber 对应的映射
                    String bizBill = memberEntry.getString("businessbill.id");
                    if (!entityNumber.equals(bizBill)) {
                        continue;
                    }
                    String matFieldKey = memberEntry.getString("matfieldkey");
                    if (StringUtils.isNotBlank(matFieldKey)) {
                        String sourceEntityKey = matFieldKey.split("\\.")[0];
                        dimResult.computeIfAbsent(sourceEntityKey, k -> new LinkedHashSet<String>())
                                .add(matFieldKey);
                    }
                    String prFieldKey = memberEntry.getString("prfieldkey");
                    if (StringUtils.isNotBlank(prFieldKey)) {
                        String sourceEntityKey = prFieldKey.split("\\.")[0];
                        dimResult.computeIfAbsent(sourceEntityKey, k -> new LinkedHashSet<String>())
                                .add(prFieldKey);
                    }
                }
            }
            result.put(dimId, dimResult);
        }
        return result;
    }

    // ========== 字段映射元数据 ==========

    /**
     * 获取收款账户维度字段映射元数据（成员编号→字段路径）
     */
    @Override
    public Map<String, Object> getDimFieldMapping(String entityNumber, Long recPayDimensionId) {
        // Delegates to the batch method with a single id; whenever the batch yields nothing (blank
        // entityNumber, missing dimension, no members) emptyMapping is returned, so callers always
        // get a map holding the mat-entry key.
        if (recPayDimensionId == null || recPayDimensionId == 0L) {
            return emptyMapping();
        }
        Map<Long, Map<String, Object>> batch = batchGetDimFieldMappings(entityNumber,
                Collections.singletonList(recPayDimensionId));
        Map<String, Object> mapping = batch.get(recPayDimensionId);
        return mapping != null ? mapping : emptyMapping();
    }

    /**
     * 批量获取收款账户维度字段映射元数据（成员编号→字段路径）
     */
    @Override
    public Map<Long, Map<String, Object>> batchGetDimFieldMappings(String entityNumber,
                                                                   Collection<Long> recPayDimensionIds) {
        // Each value holds a DIM_MAP_KEY_MAT_ENTRY map from member number to matfieldkey path and,
        // only when some row supplied one, a DIM_MAP_KEY_PR_ENTRY map from member number to
        // prfieldkey path; dimensions are included by the same rules as in
        // batchGetRecPayDimensionFields.
        Map<Long, Map<String, Object>> result = new HashMap<Long, Map<String, Object>>(
                recPayDimensionIds == null ? 0 : recPayDimensionIds.size());
        if (StringUtils.isBlank(entityNumber) || recPayDimensionIds == null || recPayDimensionIds.isEmpty()) {
            return result;
        }

        // 1. 批量加载所有收款维度单据
        Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache(recPayDimensionIds.toArray(), ENTITY_DIMENSION);
        if (dimensionMap == null || dimensionMap.isEmpty()) {
            return result;
        }

        // 2. 收集所有成员 ID
        Map<Long, List<Object>> dimToMemberIds = new HashMap<Long, List<Object>>(dimensionMap.size());
        List<Object> allMemberIds = new ArrayList<Object>();
        for (Map.Entry<Object, DynamicObject> entry : dimensionMap.entrySet()) {
            Long dimId = (Long) entry.getKey();
            DynamicObjectCollection dimEntries = entry.getValue().getDynamicObjectCollection("recpaydimentry");
            if (dimEntries == null || dimEntries.isEmpty()) {
                continue;
            }
            List<Object> memberIds = new ArrayList<Object>(dimEntries.size());
            for (DynamicObject dimEntry : dimEntries) {
                DynamicObject memberRef = dimEntry.getDynamicObject("rpdimember");
                if (memberRef == null) {
                    continue;
                }
                long memberId = memberRef.getLong("id");
                if (memberId != 0L) {
                    memberIds.add(memberId);
                    allMemberIds.add(memberId);
                }
            }
            if (!memberIds.isEmpty()) {
                dimToMemberIds.put(dimId, memberIds);
            }
        }
        if (allMemberIds.isEmpty()) {
            return result;
        }

        // 3. 一次批量加载所有维度成员
        Map<Object, DynamicObject> memberMap = BusinessDataServiceHelper.loadFromCache(allMemberIds.toArray(), ENTITY_DIM_MEMBER);
        if (memberMap == null || memberMap.isEmpty()) {
            return result;
        }

        // 4. 按维度构建 matEntry / prEntry 映射
        for (Map.Entry<Long, List<Object>> dimEntry : dimToMemberIds.entrySet()) {
            Long dimId = dimEntry.getKey();
            Map<String, String> matFieldMap = new LinkedHashMap<String, String>();
            Map<String, String> prFieldMap = new LinkedHashMap<String, String>();

            for (Object memberId : dimEntry.getValue()) {
                DynamicObject memberObj = memberMap.get(memberId);
                if (memberObj == null) {
                    continue;
                }
                // 取维度成员编号
                String memberNumber = memberObj.getString("joinbasedata.id");
                if (StringUtils.isBlank(memberNumber)) {
                    continue;
                }

                DynamicObjectCollection colmaps = memberObj.getDynamicObjectCollection("colmap");
                if (colmaps == null || colmaps.isEmpty()) {
                    continue;
                }
                // If several matching colmap rows of one member, or several members with the same
                // number, supply a path, the later put wins, so each number keeps one path per
                // entry kind; LinkedHashMap keeps first-insertion order.
                for (DynamicObject colmap : colmaps) {
                    String bizBill = colmap.getString("businessbill.id");
                    if (!entityNumber.equals(bizBill)) {
                        continue;
                    }
                    // matEntry 映射：编号 → 字段路径
                    String matFieldKey = colmap.getString("matfieldkey");
                    if (StringUtils.isNotBlank(matFieldKey)) {
                        matFieldMap.put(memberNumber, matFieldKey);
                    }
                    // prEntry 映射：编号 → 字段路径
                    String prFieldKey = colmap.getString("prfieldkey");
                    if (StringUtils.isNotBlank(prFieldKey)) {
                        prFieldMap.put(memberNumber, prFieldKey);
                    }
                }
            }

            // The mat entry is put even when empty; the pr entry is put only when non-empty, so
            // readers must treat a missing pr entry as no mappings.
            Map<String, Object> mapping = new HashMap<String, Object>(2);
            mapping.put(RecPayDimTransferHelper.DIM_MAP_KEY_MAT_ENTRY, matFieldMap);
            if (!prFieldMap.isEmpty()) {
                mapping.put(RecPayDimTransferHelper.DIM_MAP_KEY_PR_ENTRY, prFieldMap);
            }
            result.put(dimId, mapping);
        }
        return result;
    }

    /**
     * Has the same shape as an entry built by batchGetDimFieldMappings with no paths: an immutable
     * empty mat-entry map and no pr-entry key.
     */
    private Map<String, Object> emptyMapping() {
        Map<String, Object> m = new HashMap<String, Object>(1);
        m.put(RecPayDimTransferHelper.DIM_MAP_KEY_MAT_ENTRY, Collections.<String, String>emptyMap());
        return m;
    }

    // ========== 核心服务方法 ==========

    @Override
    public Map<Long, RecPayDimTransferResult> transferRecPayDimension(String targetEntity,
                                             String coreEntity,
                                             Map<Long, Set<Long>> coreBillEntryIdsMap) {
        // Every bill id in coreBillEntryIdsMap ends with exactly one result, success or failure;
        // only a null or empty map gives an empty result.
        Map<Long, RecPayDimTransferResult> results = new HashMap<Long, RecPayDimTransferResult>();

        // 1. 参数校验
        if (StringUtils.isBlank(targetEntity) || StringUtils.isBlank(coreEntity)
                || coreBillEntryIdsMap == null || coreBillEntryIdsMap.isEmpty()) {
            // A blank entity with a non-empty map still fails each bill individually; a null map
            // returns the empty result.
            if (coreBillEntryIdsMap != null) {
                for (Long billId : coreBillEntryIdsMap.keySet()) {
                    results.put(billId, RecPayDimTransferResult.fail(billId, "参数不完整"));
                }
            }
            return results;
        }

        // 2. 获取核心单据收款维度字段
        String dimFieldKey = CORE_ENTITY_DIM_FIELD_MAP.get(coreEntity);
        if (StringUtils.isBlank(dimFieldKey)) {
            for (Long billId : coreBillEntryIdsMap.keySet()) {
                results.put(billId, RecPayDimTransferResult.fail(billId,
                        "核心单据未配置收款维度字段映射:" + coreEntity));
            }
            return results;
        }

        // 3. 批量加载核心单据表头，提取收款维度属性值
        QFilter headerFilter = new QFilter("id", "in", coreBillEntryIdsMap.keySet());
        // Only the dimension field is selected here, because the full field set depends on each
        // bill's dimension, which is not known until this load.
        DynamicObject[] headers = BusinessDataServiceHelper.load(
                coreEntity, dimFieldKey, headerFilter.toArray());

        // billId -> dimensionId
        Map<Long, Long> billToDimId = new HashMap<Long, Long>();
        for (DynamicObject header : headers) {
            Long billId = header.getLong("id");
            DynamicObject dimRef = header.getDynamicObject(dimFieldKey);
            // A null reference or a reference with id 0 both count as no dimension.
            if (dimRef == null || dimRef.getLong("id") == 0L) {
                results.put(billId, RecPayDimTransferResult.fail(billId, "核心单据收款维度为空"));
                continue;
            }
            billToDimId.put(billId, dimRef.getLong("id"));
        }

        // 找出未加载到的单据
        if (results.size() == coreBillEntryIdsMap.size()) {
            return results;
        }
        // Ids missing from the header load are in neither map, so they fail as non-existent; ids
        // that already failed keep their first message.
        for (Long billId : coreBillEntryIdsMap.keySet()) {
            if (!billToDimId.containsKey(billId) && !results.containsKey(billId)) {
                results.put(billId, RecPayDimTransferResult.fail(billId,
                        "核心单据不存在:" + coreEntity + "#" + billId));
            }
        }

        if (billToDimId.isEmpty()) {
            return results;
        }

        // 4. 批量获取维度字段映射元数据（两端各一次 batch）
        Set<Long> dimIds = new LinkedHashSet<>(billToDimId.values());

        // 核心端用 fin 版本：供应链单据的物料字段路径追加 .masterid；目标端用原始映射
        Map<Long, Map<String, Object>> coreMappingsByDim = batchGetDimFieldMappings4FinTransfer(coreEntity, dimIds);
        Map<Long, Map<String, Object>> targetMappingsByDim = batchGetDimFieldMappings(targetEntity, dimIds);

        // 5. 收集核心端 SelectFields 并集
        Set<String> allSelectFields = new LinkedHashSet<>();
        // The union lets one load serve every bill, so a bill may also be loaded with fields that
        // only another dimension uses.
        for (Map<String, Object> coreMapping : coreMappingsByDim.values()) {
            allSelectFields.addAll(RecPayDimTransferHelper.collectSelectFields(coreMapping));
        }

        // Reached when no member maps anything onto coreEntity for these dimensions; every bill
        // that had a dimension fails, and earlier failures stay as they were.
        if (allSelectFields.isEmpty()) {
            for (Long billId : billToDimId.keySet()) {
                results.put(billId, RecPayDimTransferResult.fail(billId,
                        "核心单据无维度字段配置:" + coreEntity));
            }
            return results;
        }

        // 6. 一次 BusinessDataServiceHelper.load 加载所有核心单据（批量查询）
        QFilter billFilter = new QFilter("id", "in", billToDimId.keySet());
        // The union is joined with commas into the select string for the load.
        DynamicObject[] bills = BusinessDataServiceHelper.load(coreEntity,
                String.join(",", allSelectFields), billFilter.toArray());

        Map<Long, DynamicObject> billMap = new HashMap<Long, DynamicObject>();
        for (DynamicObject bill : bills) {
            billMap.put(bill.getLong("id"), bill);
        }

        // 7. 逐单转换：从 billMap 取 coreBill，用各自维度的 Mapping 调用 helper
        for (Map.Entry<Long, Long> entry : billToDimId.entrySet()) {
            Long billId = entry.getKey();
            Long dimId = entry.getValue();

            DynamicObject bill = billMap.get(billId);
            // A bill found by the header load but absent from this load fails here instead of
            // reaching the helper.
            if (bill == null) {
                results.put(billId, RecPayDimTransferResult.fail(billId,
                        "核心单据维度数据加载失败:" + coreEntity + "#" + billId));
                continue;
            }

            // A missing mapping falls back to an immutable empty map, so the helper never receives
            // null for either side.
            Map<String, Object> coreMapping = coreMappingsByDim.getOrDefault(dimId, Collections.<String, Object>emptyMap());
            Map<String, Object> targetMapping = targetMappingsByDim.getOrDefault(dimId, Collections.<String, Object>emptyMap());

            // The bill's own entry id set is passed through unchanged; the dimension id is then
            // set on the helper's result so callers can see which dimension was applied.
            RecPayDimTransferResult result = RecPayDimTransferHelper.transfer(
                    bill, coreMapping, targetMapping, coreBillEntryIdsMap.get(billId));
            result.setRecPayDimensionId(dimId);
            results.put(billId, result);
        }

        return results;
    }

    @Override
    public String transferRecPayDimensionAsJson(String targetEntity,
                                                 String coreEntity,
                                                 Map<Long, Set<Long>> coreBillEntryIdsMap) {
        // Returns the same per-bill results, serialized to JSON with the platform's
        // SerializationUtils.
        Map<Long, RecPayDimTransferResult> results = transferRecPayDimension(
                targetEntity, coreEntity, coreBillEntryIdsMap);
        return SerializationUtils.toJsonString(results);
    }

    // ========== 转金融专用元数据获取 ==========

    /**
     * 转金融方向的维度字段映射元数据获取
     * <p>
     * 与 {@link #batchGetDimFieldMappings} 的区别：对供应链核心单据（sm/pm/conm），
     * 物料字段路径自动添加 .masterid 后缀；其他实体返回原始映射。
     * </p>
     */
    private Map<Long, Map<String, Object>> batchGetDimFieldMappings4FinTransfer(String entityNumber,
                                                                                 Collection<Long> recPayDimensionIds) {
        // 复用 raw 版本的核心逻辑获取原始映射
        Map<Long, Map<String, Object>> rawResult = batchGetDimFieldMappings(entityNumber, recPayDimensionIds);
        // An empty raw result, which also covers a blank entity or an empty id collection, is
        // returned as it is.
        if (rawResult.isEmpty()) {
            return rawResult;
        }

        // 仅供应链核心单据需要转换字段路径（加 .masterid）
        if (!SCM_CORE_ENTITIES.contains(entityNumber)) {
            return rawResult;
        }

        // 对每个维度的 matEntry / prEntry 转换字段路径
        Map<Long, Map<String, Object>> finResult = new HashMap<Long, Map<String, Object>>(rawResult.size());
        for (Map.Entry<Long, Map<String, Object>> dimEntry : rawResult.entrySet()) {
            Long dimId = dimEntry.getKey();
            Map<String, Object> rawMapping = dimEntry.getValue();
            Map<String, Object> finMapping = new HashMap<String, Object>(rawMapping.size());

            // matEntry：物料字段加 .masterid 后缀
            @SuppressWarnings("unchecked")
            Map<String, String> rawMatMap = (Map<String, String>) rawMapping.getOrDefault(
                    RecPayDimTransferHelper.DIM_MAP_KEY_MAT_ENTRY, Collections.<String, String>emptyMap());
            // Every mat-entry path goes through toFinFieldPath; only paths ending in a material
            // field change, e.g. "entry.material" becomes "entry.material.masterid" while
            // "entry.customer" stays.
            Map<String, String> finMatMap = new HashMap<String, String>(rawMatMap.size());
            for (Map.Entry<String, String> e : rawMatMap.entrySet()) {
                finMatMap.put(e.getKey(), toFinFieldPath(e.getValue()));
            }
            finMapping.put(RecPayDimTransferHelper.DIM_MAP_KEY_MAT_ENTRY, finMatMap);

            // prEntry：同样处理
            @SuppressWarnings("unchecked")
            Map<String, String> rawPrMap = (Map<String, String>) rawMapping.getOrDefault(
                    RecPayDimTransferHelper.DIM_MAP_KEY_PR_ENTRY, Collections.<String, String>emptyMap());
            // The pr entry stays absent when the raw mapping had none, matching the shape produced
            // by batchGetDimFieldMappings.
            if (!rawPrMap.isEmpty()) {
                Map<String, String> finPrMap = new HashMap<String, String>(rawPrMap.size());
                for (Map.Entry<String, String> e : rawPrMap.entrySet()) {
                    finPrMap.put(e.getKey(), toFinFieldPath(e.getValue()));
                }
                if (!finPrMap.isEmpty()) {
                    finMapping.put(RecPayDimTransferHelper.DIM_MAP_KEY_PR_ENTRY, finPrMap);
                }
            }
            finResult.put(dimId, finMapping);
        }
        return finResult;
    }

    /**
     * 若字段路径末级为物料字段（material / recmaterial / paymaterial / r_material），
     * 追加 .masterid 后缀；其他字段路径原样返回。
     */
    private static String toFinFieldPath(String fieldPath) {
        // Only the last segment is checked, and only when a dot appears after position 0:
        // "material" and ".material" stay unchanged, "entry.paymaterial" becomes
        // "entry.paymaterial.masterid". Null would throw here, but callers pass only non-blank
        // paths.
        int dot = fieldPath.lastIndexOf('.');
        if (dot <= 0) {
            return fieldPath;
        }
        String fieldName = fieldPath.substring(dot + 1);
        // Matching is exact and case-sensitive; a path that already ends in ".masterid" has
        // "masterid" as its last segment and is left alone, so the suffix is never added twice.
        switch (fieldName) {
            case "material":
                return fieldPath + ".masterid";
            case "recmaterial":
                return fieldPath + ".masterid";
            case "paymaterial":
                return fieldPath + ".masterid";
            case "r_material":
                return fieldPath + ".masterid";
            default:
                return fieldPath;               // 非物料字段原样不改
        }
    }
}
