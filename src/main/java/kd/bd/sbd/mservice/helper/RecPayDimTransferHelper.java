/*
 * Copies dimension values from chosen entry rows of a core bill into a result object, keyed by
 * target entry, row id and target field. Two mapping tables (material entry and pr entry) map
 * member codes to "entryKey.fieldPath" strings. transfer finds which entry collection holds the
 * first requested row id and picks the matching mapping pair from that. It then reads, for each
 * matching row, the referenced object's id along the core path and records it under the target
 * path of the same member code. collectSelectFields flattens one mapping into the set of field
 * paths a query must select so those nested values are loaded.
 */
package kd.bd.sbd.mservice.helper;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.mservice.api.RecPayDimTransferResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 收付单据维度传递 Helper。
 * <p>
 * 按维度映射配置，将核心单据的维度字段值写入目标单据的维度字段。
 * 核心单据的字段路径与目标单据的字段路径通过映射中相同的成员编码关联。
 */
public class RecPayDimTransferHelper {

    /**
     * Key in a mapping whose value is a map from member code to field path for the material entry;
     * the pr key below does the same for the other entry. Both are read with getOrDefault, so an
     * absent key acts as an empty map.
     */
    public static String DIM_MAP_KEY_MAT_ENTRY = "matentry";
    public static String DIM_MAP_KEY_PR_ENTRY   = "prentry";

    /**
     * 从核心单据 coreBill 的指定分录行 coreEntryIds 中，
     * 按 coreMapping 定位字段值，写入 targetMapping 定位的目标单据字段，
     * 返回一个 RecPayDimTransferResult 对象，包含传递的结果和目标字段的值。
     */
    public static RecPayDimTransferResult transfer(
            DynamicObject coreBill,
            Map<String, Object> coreMapping,
            Map<String, Object> targetMapping,
            Set<Long> coreEntryIds) {

        // A null bill or an empty id set fails at once with no bill id. The mapping arguments are
        // not checked here.
        if (coreBill == null || coreEntryIds == null || coreEntryIds.isEmpty()) {
            return RecPayDimTransferResult.fail(null, "参数不完整");
        }

        Long coreBillId = coreBill.getLong("id");
        Map<String, String> coreMatMap = (Map<String, String>) coreMapping.getOrDefault(DIM_MAP_KEY_MAT_ENTRY, Collections.emptyMap());
        Map<String, String> corePrMap  = (Map<String, String>) coreMapping.getOrDefault(DIM_MAP_KEY_PR_ENTRY, Collections.emptyMap());

        Map<String, String> targetMatMap = (Map<String, String>) targetMapping.getOrDefault(DIM_MAP_KEY_MAT_ENTRY, Collections.emptyMap());
        Map<String, String> targetPrMap  = (Map<String, String>) targetMapping.getOrDefault(DIM_MAP_KEY_PR_ENTRY, Collections.emptyMap());
        // 目标单据维度映射，可能为空，说明目标单据没有维度配置
        if (targetMatMap.isEmpty() && targetPrMap.isEmpty()) {
            return RecPayDimTransferResult.fail(coreBillId, "目标单据未配置维度映射");
        }

        RecPayDimTransferResult result = new RecPayDimTransferResult(coreBillId);

        // 取 coreEntryIds 中第一个 coreEntryId，判断其所属分录，
        // 决定使用 coreMatMap 还是 corePrMap，同理确定 targetMatMap 或 targetPrMap

        Long firstEntryId = coreEntryIds.iterator().next();
        // Only the first id in the set's iteration order decides the entry. The other ids are
        // matched only against rows of that same entry, so an id from another entry contributes
        // nothing.
        String locatedEntryKey = locateEntryKey(coreBill, coreMatMap, corePrMap, firstEntryId);
        if (locatedEntryKey == null) {
            return RecPayDimTransferResult.fail(coreBillId, "无法定位核心分录归属");
        }

        // The entry counts as material if any path in the core material map starts with it;
        // otherwise the pr maps are used.
        boolean isMatEntry = belongsToMatEntry(locatedEntryKey, coreMatMap);
        Map<String, String> coreFieldMap = isMatEntry ? coreMatMap : corePrMap;
        // On the pr side an empty target pr map falls back to the target material map, so a target
        // configured only for material entries still receives pr-entry values by matching member
        // codes.
        Map<String, String> targetFieldMap = isMatEntry ? targetMatMap : (targetPrMap.isEmpty() ? targetMatMap : targetPrMap);

        // Reached only when the core entry is a material entry and the target has no material
        // mapping; the pr branch cannot be empty here, because one target map was non-empty above.
        if (targetFieldMap.isEmpty()) {
            return RecPayDimTransferResult.fail(coreBillId, "目标单据未配置维度映射");
        }

        // 收集目标分录字段的 key (去掉 entryKey 前缀)
        Set<String> dimFieldKeys = new LinkedHashSet<>();
        // Example: a target path "materialentry.stockorgid.id" adds "stockorgid.id". Paths with no
        // dot, or that start with one, add nothing. The set keeps first-appearance order and holds
        // each key once.
        for (String targetFieldPath : targetFieldMap.values()) {
            int dot = targetFieldPath.indexOf('.');
            if (dot > 0) {
                dimFieldKeys.add(targetFieldPath.substring(dot + 1));
            }
        }
        result.setDimFieldKeys(dimFieldKeys);

        // 处理所有命中 coreEntryId 的分录行
        DynamicObjectCollection entries = coreBill.getDynamicObjectCollection(locatedEntryKey);
        if (entries == null) {
            return RecPayDimTransferResult.fail(coreBillId, "核心单据分录数据为空");
        }

        // Rows are visited in collection order. Requested ids with no row in this entry add
        // nothing, yet success is still set below.
        for (DynamicObject row : entries) {
            if (!coreEntryIds.contains(row.getLong("id"))) {
                continue;
            }
            transferRow(row, locatedEntryKey, coreFieldMap, targetFieldMap, result);
        }

        // Success does not mean any value was written; rows whose mapped fields all read as null
        // make no putEntryField call.
        result.setSuccess(true);
        return result;
    }

    /**
     * 根据 coreEntryId 定位其所属的分录 key（materialentry / prentry 等）。
     */
    private static String locateEntryKey(DynamicObject coreBill,
                                         Map<String, String> coreMatMap,
                                         Map<String, String> corePrMap,
                                         Long coreEntryId) {
        // 候选 entryKey 集合：去重
        Set<String> candidates = new LinkedHashSet<>();
        // Material-map entry keys are added first, so when an id could match rows in both entries
        // the material entry wins.
        collectEntryKeys(coreMatMap, candidates);
        collectEntryKeys(corePrMap, candidates);
        // 物料分录映射中的分录优先
        for (String entryKey : candidates) {
            DynamicObjectCollection entries = coreBill.getDynamicObjectCollection(entryKey);
            if (entries == null) {
                continue;
            }
            for (DynamicObject row : entries) {
                if (coreEntryId.equals(row.getLong("id"))) {
                    return entryKey;
                }
            }
        }
        // Returned when no candidate entry holds the id, including when no mapped path has a dot.
        return null;
    }

    /**
     * Adds the part before the first dot of each path, so "materialentry.stockorgid.id" gives
     * "materialentry". Dotless paths and ones starting with a dot are skipped as header fields.
     */
    private static void collectEntryKeys(Map<String, String> fieldMap, Set<String> entryKeys) {
        for (String fieldPath : fieldMap.values()) {
            int dot = fieldPath.indexOf('.');
            if (dot > 0) {
                entryKeys.add(fieldPath.substring(0, dot));
            }
        }
    }

    private static boolean belongsToMatEntry(String entryKey, Map<String, String> coreMatMap) {
        // 判定 entryKey 是否属于物料分录
        for (String fieldPath : coreMatMap.values()) {
            int dot = fieldPath.indexOf('.');
            if (dot > 0 && fieldPath.substring(0, dot).equals(entryKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For every member code whose core path lies in this row's entry and which the target map also
     * names, reads the id at the core path and stores it under the target entry and field for this
     * row id. Members with no target path, a malformed path or a null value are skipped, so a
     * partial mapping just yields fewer fields.
     */
    private static void transferRow(DynamicObject row, String coreEntryKey,
                                    Map<String, String> coreFieldMap,
                                    Map<String, String> targetFieldMap,
                                    RecPayDimTransferResult result) {
        Long coreEntryId = row.getLong("id");
        String targetEntryKey = null;
        for (Map.Entry<String, String> coreEntry : coreFieldMap.entrySet()) {
            String memberCode = coreEntry.getKey();
            String coreFieldPath = coreEntry.getValue();
            int coreDot = coreFieldPath.indexOf('.');
            // Core paths of another entry or of the header belong to a different collection and
            // cannot be read from this row.
            if (coreDot <= 0 || !coreFieldPath.substring(0, coreDot).equals(coreEntryKey)) {
                continue;
            }
            String coreFieldKey = coreFieldPath.substring(coreDot + 1);

            String targetFieldPath = targetFieldMap.get(memberCode);
            if (targetFieldPath == null) {
                continue;
            }
            int targetDot = targetFieldPath.indexOf('.');
            if (targetDot <= 0) {
                continue;
            }
            // Each member may name a different target entry, and its value is stored under that
            // member's own target entry key.
            targetEntryKey = targetFieldPath.substring(0, targetDot);
            String targetFieldKey = targetFieldPath.substring(targetDot + 1);

            Long value = readFieldIdValue(row, coreFieldKey);
            if (value == null) {
                continue;
            }
            result.putEntryField(targetEntryKey,coreEntryId, targetFieldKey, value);
        }
    }

    /**
     * 按字段路径逐级读取当前 row 中的对象，返回末级对象的 id；任一级为空时返回 null。
     */
    private static Long readFieldIdValue(DynamicObject row, String fieldKey) {
        // Example: "stockorgid.id" gives segments [stockorgid, id]. The loop steps into
        // stockorgid, stops at the final id and returns that object's id. "stockorgid" alone
        // returns the same, because its last segment is also followed. A bare "id" returns the
        // row's own id.
        String[] segments = fieldKey.split("\\.");
        DynamicObject current = row;
        for (int i = 0; i < segments.length; i++) {
            // A trailing "id" segment is the id of the object reached so far, as in
            // "stockorgid.id".
            if (i == segments.length - 1 && "id".equals(segments[i])) {
                break;
            }
            // Each other segment must name a reference field; the first empty level ends the walk
            // with null.
            current = current.getDynamicObject(segments[i]);
            if (current == null) {
                return null;
            }
        }
        return current.getLong("id");
    }

    // === 查询投影：合并所有维度需要的字段到一个列表一次性查询 ===

    /**
     * 收集所有维度字段路径（含分录中间段），供主单查询使用。
     * <p>
     * 写入的字段路径格式示例：
     * <ul>
     *   <li>{@code mainorgid.id}                — 头字段（单级 id）</li>
     *   <li>{@code materialentry.id}            — 分录行 id（用于结果回写定位）</li>
     *   <li>{@code materialentry.stockorgid.id} — 维度字段（裸 id）</li>
     * </ul>
     */
    public static Set<String> collectSelectFields(Map<String, Object> mapping) {
        // Paths from both maps go into one ordered set, so shared entry ids and intermediate
        // segments are listed once.
        Set<String> fields = new LinkedHashSet<>();
        Map<String, String> matMap = (Map<String, String>) mapping.getOrDefault(DIM_MAP_KEY_MAT_ENTRY, Collections.emptyMap());
        Map<String, String> prMap = (Map<String, String>) mapping.getOrDefault(DIM_MAP_KEY_PR_ENTRY, Collections.emptyMap());
        for (String fieldPath : matMap.values()) {
            addFieldPathWithIntermediates(fields, fieldPath);
        }
        for (String fieldPath : prMap.values()) {
            addFieldPathWithIntermediates(fields, fieldPath);
        }
        return fields;
    }

    /**
     * 把 fieldPath 加入集合，对含分录前缀的字段路径补充中间段——保证 DataSet 能正常读出嵌套数据。
     * <p>
     * 示例：
     * <ul>
     *   <li>{@code mainorgid.id}                → 加入自身</li>
     *   <li>{@code materialentry.stockorgid.id} → 额外加入 {@code materialentry.id} 和 {@code materialentry.stockorgid}</li>
     * </ul>
     */
    private static void addFieldPathWithIntermediates(Set<String> fields, String fieldPath) {
        // Example: "materialentry.stockorgid.id" adds materialentry.id, materialentry.stockorgid
        // and materialentry.stockorgid.id, in that order. A dotless "billno" is added as is.
        int dot = fieldPath.indexOf('.');
        if (dot <= 0) {
            fields.add(fieldPath);
            return;
        }
        // «entryKey.id» 行 id
        String entryPrefix = fieldPath.substring(0, dot);
        fields.add(entryPrefix + ".id");
        // 维度字段的中间段：entryKey.aaa.bbb.ccc
        String remaining = fieldPath.substring(dot + 1);
        String[] segments = remaining.split("\\.");
        StringBuilder path = new StringBuilder(entryPrefix);
        for (String seg : segments) {
            path.append('.').append(seg);
            fields.add(path.toString());
        }
    }
}
