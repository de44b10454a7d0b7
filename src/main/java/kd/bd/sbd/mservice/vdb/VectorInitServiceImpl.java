/*
 * Splits a full vector initialization of one entity into per-range sub-task parameter maps, then
 * runs those sub-tasks. partitionParams walks the entity's ids in ascending pages, bounded by the
 * highest id that matches the init filter. It emits one map per page per field group, then inserts
 * one synclog row per group with the counted total and back-fills that row's id into the maps.
 * executeSubTask re-queries its (fromId, toId] range with the same filter and writes the joined
 * field text to the vector store in chunks of 100, with ES flow records. It then adds the range's
 * row count to the group's synclog; reaching the total marks it SUCCESS and flags the group
 * inited.
 */
package kd.bd.sbd.mservice.vdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.mservice.api.IVectorInitService;
import kd.bd.sbd.vector.helper.VDBVectorStoreHelper;
import kd.bd.sbd.vector.helper.VectorFlowEsHelper;
import kd.bd.sbd.vector.helper.config.FieldGroup;
import kd.bd.sbd.vector.helper.config.VectorEntityConfig;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <h3>向量化配置-全量初始化应用服务实现类</h3>
 * <p>实现主任务拆分和子任务执行逻辑。</p>
 */
public class VectorInitServiceImpl implements IVectorInitService {

    private static final Log logger = LogFactory.getLog(VectorInitServiceImpl.class);

    /** 每批次写入向量库的条数 */
    private static final int INSERT_BATCH_SIZE = 100;

    @Override
    public List<Map<String, Object>> partitionParams(Map<String, Object> parameter) throws Exception {
        // initFilterJson may be blank, in which case no extra filter is applied and every id up to
        // endId is walked.
        String entityName = (String) parameter.get("entityName");
        String initFilterJson = (String) parameter.get("initFilterJson");

        // 1. 构建配置模型
        VectorEntityConfig config = VectorEntityConfig.build(entityName);
        if (config == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("未找到向量化配置，实体标识：%s", "VectorInitServiceImpl_0", "bd-sbd-mservice", new Object[0]), entityName));
        }

        String collectionName = config.getCollectionName();
        // batchSize is the page size of the id walk, so each sub-task range holds at most
        // batchSize matching rows.
        int batchSize = config.getBatchSize();
        long configId = config.getConfigId();
        List<FieldGroup> fieldGroups = config.getFieldGroups();

        // 2. 解析初始化过滤条件
        QFilter[] initFilters = parseInitFilter(entityName, initFilterJson);

        // 3. 查询目标表ID上限（endId），受过滤条件约束
        long endId = queryMaxId(entityName, initFilters);
        // queryMaxId returns 0 when no row matches the filter, so this is the empty-entity exit
        // and no synclog is created.
        if (endId <= 0) {
            logger.info("实体数据为空，无需初始化, entityName={}", entityName);
            return new ArrayList<>();
        }

        logger.info("主任务开始拆分, entityName={}, endId={}, batchSize={}", entityName, endId, batchSize);

        // 4. 主任务内完成分页遍历，统计 actualTotalCount 并收集子任务参数
        List<Map<String, Object>> subTaskParams = new ArrayList<>();
        int actualTotalCount = 0;  // 实际查询到的数据总数（应用 initFilters）
        // Starting at 0 makes the first range id > 0; each later range starts at the previous
        // page's last id, so the ranges neither overlap nor leave gaps.
        long fromId = 0L;

        // Example with batchSize 2 and matching ids 5, 9, 12: the first page [5, 9] gives range
        // (0, 9]; the second page [12] gives range (9, 12] and ends the loop because it is short.
        // actualTotalCount is 3, and two field groups yield four maps.
        while (true) {
            // 构建分页条件：id > fromId AND id <= endId
            QFilter rangeFilter = new QFilter("id", ">", fromId)
                    .and(new QFilter("id", "<=", endId));

            // 合并分页条件和初始化过滤条件
            QFilter[] allFilters = mergeFilters(rangeFilter, initFilters);

            // 分页查询当前批次（只查 id 字段进行遍历）
            DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "id", allFilters,
                    "id asc", batchSize);

            if (rows == null || rows.isEmpty()) {
                break;
            }

            // Rows come back in ascending id order, so the last row holds the page's highest id,
            // and (fromId, toId] contains exactly this page's matching rows.
            long toId = rows.get(rows.size() - 1).getLong("id");
            // Counted once per page, not once per field group, because every group's sub-tasks
            // together cover the same rows.
            actualTotalCount += rows.size();

            // 为每个字段组生成当前区间的子任务参数
            for (FieldGroup fieldGroup : fieldGroups) {
                String groupKey = fieldGroup.getGroupKey();
                // executeSubTask splits this string back on commas and trims each name.
                String fieldsStr = String.join(",", fieldGroup.getFields());

                Map<String, Object> param = new HashMap<>(8);
                param.put("fromId", fromId);
                param.put("toId", toId);
                param.put("groupKey", groupKey);
                param.put("fields", fieldsStr);
                param.put("entityName", entityName);
                param.put("collectionName", collectionName);
                // Left null because synclog rows are inserted only after the walk has produced the
                // total count; step 6 fills it in.
                param.put("synclogId", null); // 创建synclog后回填
                param.put("configId", configId);
                // Passed along so the sub-task re-applies the same filter and reads the same rows
                // that were counted here.
                param.put("initFilterJson", initFilterJson);
                subTaskParams.add(param);
            }

            // fromId 递增 & 退出遍历的条件
            if (toId >= endId || rows.size() < batchSize) {
                break;
            }
            fromId = toId;
        }

        logger.info("阶段1完成: 区间游标分页遍历结束, entityName={}, endId={}, actualTotalCount={}",
                entityName, endId, actualTotalCount);

        // 如果实际查询到0条数据，直接返回
        if (actualTotalCount == 0) {
            logger.info("实体数据为空，无需初始化, entityName={}", entityName);
            return new ArrayList<>();
        }

        // 5. 为每个字段组创建独立的synclog记录，并回填子任务参数
        // 按字段组数量分配初始容量
        Map<String, Long> synclogIdMap = new HashMap<>(fieldGroups.size());
        for (FieldGroup fieldGroup : fieldGroups) {
            String groupKey = fieldGroup.getGroupKey();
            // Every group's synclog gets the same total, actualTotalCount, which its sub-tasks'
            // progress updates must reach for completion.
            long synclogId = createSynclog(entityName, groupKey, actualTotalCount, configId);
            synclogIdMap.put(groupKey, synclogId);
        }

        // 6. 回填synclogId到子任务参数
        for (Map<String, Object> param : subTaskParams) {
            String groupKey = (String) param.get("groupKey");
            // Each map receives the synclog id of its own group, so progress from different groups
            // never mixes.
            param.put("synclogId", synclogIdMap.get(groupKey));
        }

        logger.info("主任务拆分完成, entityName={}, fieldGroups={}, subTaskCount={}",
                entityName, fieldGroups.size(), subTaskParams.size());

        return subTaskParams;
    }

    @Override
    public void executeSubTask(Map<String, Object> parameter) throws Exception {
        // Values are read through Number, so they work whether they arrive as Integer or Long;
        // synclogId must already be back-filled, because a null value makes longValue throw.
        long fromId = ((Number) parameter.get("fromId")).longValue();
        long toId = ((Number) parameter.get("toId")).longValue();
        String groupKey = (String) parameter.get("groupKey");
        String fieldsStr = (String) parameter.get("fields");
        String entityName = (String) parameter.get("entityName");
        String collectionName = (String) parameter.get("collectionName");
        Long synclogId = ((Number) parameter.get("synclogId")).longValue();
        long configId = ((Number) parameter.get("configId")).longValue();
        String initFilterJson = (String) parameter.get("initFilterJson");

        // 1. 解析字段列表（用于构建向量文本）
        List<String> fields = Arrays.asList(fieldsStr.split(","));

        // 2. 构建 SELECT 字段列表：id + 需要的字段
        String selectFields = buildSelectFields(fields);

        // 3. 查询目标表当前批次（应用 id 分页条件 + initFilters）
        QFilter rangeFilter = new QFilter("id", ">", fromId)
                .and(new QFilter("id", "<=", toId));
        // Re-applying the init filter keeps this range's rows identical to those counted during
        // partitioning, provided the data has not changed.
        QFilter[] initFilters = parseInitFilter(entityName, initFilterJson);
        QFilter[] allFilters = mergeFilters(rangeFilter, initFilters);

        // No row limit is set here; the id range itself bounds the result to the page found during
        // partitioning.
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, selectFields, allFilters);

        // batchCount counts every row in the range, including rows later skipped for empty text,
        // so the synclog's success count can reach a total that counted those rows too.
        int batchCount = (rows == null) ? 0 : rows.size();

        if (rows == null || rows.isEmpty()) {
            logger.info("子任务查询数据为空, entityName={}, fromId={}, toId={}", entityName, fromId, toId);
            // 空数据区间也需更新进度
            updateSynclogProgress(synclogId, batchCount, configId, groupKey);
            return;
        }

        // 4. 构建向量文本和元信息
        // 按行数分配初始容量
        List<String> texts = new ArrayList<>(batchCount);
        List<Map<String, Object>> metadataList = new ArrayList<>(batchCount);
        // The three lists stay index-aligned, so the subList slices below pair each text with its
        // own metadata and history entry.
        List<String[]> historyInfoList = new ArrayList<>(batchCount); // [bizId, groupKey, renderedText]

        for (DynamicObject row : rows) {
            String text = buildVectorText(row, fields);
            // A row whose selected fields are all null or blank is not vectorized, yet it is still
            // counted in batchCount for progress.
            if (text == null) {
                continue; // 文本为空跳过
            }

            String bizId = String.valueOf(row.get("id"));

            texts.add(text);
            metadataList.add(buildMetadata(bizId, groupKey, text));
            historyInfoList.add(new String[]{bizId, groupKey, text});
        }

        if (texts.isEmpty()) {
            logger.info("子任务向量文本全部为空, entityName={}, groupKey={}, fromId={}, toId={}",
                    entityName, groupKey, fromId, toId);
            // 仍然需要更新进度
            updateSynclogProgress(synclogId, batchCount, configId, groupKey);
            return;
        }

        logger.info("子任务写入向量, entityName={}, groupKey={}, 向量化条数={}, fromId={}, toId={}",
                entityName, groupKey, texts.size(), fromId, toId);

        // 5. 分批写入向量库，并同步记录向量流水信息
        for (int i = 0; i < texts.size(); i += INSERT_BATCH_SIZE) {
            int end = Math.min(i + INSERT_BATCH_SIZE, texts.size());
            List<String> batchTexts = texts.subList(i, end);
            List<Map<String, Object>> batchMetadata = metadataList.subList(i, end);
            List<String[]> batchHistory = historyInfoList.subList(i, end);

            // The returned vector ids go to the ES flow records together with the matching history
            // slice; a null result is replaced by an empty list.
            List<String> batchVectorIds = VDBVectorStoreHelper.addAll(collectionName, batchTexts, batchMetadata);

            // 同步记录ES流水
            VectorFlowEsHelper.batchSaveFlowRecords(entityName, batchHistory,
                    batchVectorIds != null ? batchVectorIds : new ArrayList<>());
        }

        // 6. 更新synclog进度
        updateSynclogProgress(synclogId, batchCount, configId, groupKey);

        logger.info("子任务执行完成, entityName={}, groupKey={}, 向量化条数={}, fromId={}, toId={}",
                entityName, groupKey, texts.size(), fromId, toId);
    }

    // ========== 私有方法 ==========

    /**
     * 解析初始化过滤条件，转换为QFilter数组
     */
    private static QFilter[] parseInitFilter(String entityName, String initFilterJson) {
        // Blank JSON or an empty filter row list gives an empty array, so the whole entity up to
        // endId is processed. A parse or build failure is logged and fails the task.
        if (StringUtils.isBlank(initFilterJson)) {
            return new QFilter[0];
        }
        try {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(initFilterJson, FilterCondition.class);
            if (filterCondition == null || filterCondition.getFilterRow().isEmpty()) {
                return new QFilter[0];
            }
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
            FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition);
            filterBuilder.buildFilter();
            List<QFilter> qFilters = filterBuilder.getQFilters();
            if (qFilters != null && !qFilters.isEmpty()) {
                return qFilters.toArray(new QFilter[0]);
            }
        } catch (Exception e) {
            logger.warn("解析初始化过滤条件失败, entityName={}, initFilterJson={}", entityName, initFilterJson, e);
            throw new KDBizException(String.format(ResManager.loadKDString("解析初始化过滤条件失败，实体标识：%s", "VectorInitServiceImpl_1", "bd-sbd-mservice", new Object[0]), entityName));
        }
        // Reached when the builder produces no QFilters from a non-empty condition.
        return new QFilter[0];
    }

    /**
     * 合并分页条件 QFilter 和初始化过滤条件 QFilter
     */
    private static QFilter[] mergeFilters(QFilter rangeFilter, QFilter[] initFilters) {
        if (initFilters == null || initFilters.length == 0) {
            return new QFilter[]{rangeFilter};
        }
        // 分页条件放在首位，过滤条件追加
        QFilter[] all = new QFilter[1 + initFilters.length];
        // The range filter takes slot 0 and the init filters follow in their original order; two
        // init filters give an array of length 3.
        all[0] = rangeFilter;
        System.arraycopy(initFilters, 0, all, 1, initFilters.length);
        return all;
    }

    /**
     * 查询目标表的最大ID，受过滤条件约束
     */
    private long queryMaxId(String entityName, QFilter[] initFilters) {
        // Sorting by id descending with a limit of 1 makes the single returned row the largest
        // matching id.
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "id", initFilters,
                "id desc", 1);
        if (rows != null && !rows.isEmpty()) {
            return rows.get(0).getLong("id");
        }
        return 0L;
    }

    /**
     * 创建synclog记录
     */
    private long createSynclog(String entityName, String groupKey, int totalCount, long configId) {
        // The id is generated before the insert, so it can be returned without reading the row
        // back.
        long synclogId = ID.genLongId();
        String sql = "INSERT INTO T_BD_VEC_SYNCLOG (FID, FENTITYNAME, FSYNCTYPE, FSYNCSTATUS, "
                + "FTOTALCOUNT, FSUCCESSCOUNT, FGROUPKEY, FMAINTASKID, FLASTSYNCTIME, FCREATETIME, "
                + "FERRORMSG, FLASTID) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        // Values bind in column order: type full_init, status RUNNING, success count 0,
        // FMAINTASKID set to configId, and one timestamp filling both FLASTSYNCTIME and
        // FCREATETIME.
        Date now = new Date();
        // FERRORMSG 与 FLASTID 初始化为空串
        DB.execute(DBRoute.of("sys"), sql,
                synclogId,
                entityName,
                "full_init",
                "RUNNING",
                totalCount,
                0,
                groupKey,
                configId,
                now,
                now,
                "",
                ""
        );

        logger.info("创建 synclog 记录, synclogId={}, entityName={}, groupKey={}, totalcount={}",
                synclogId, entityName, groupKey, totalCount);
        return synclogId;
    }

    /**
     * 构建 SELECT 字段列表：id + 需要的字段名
     */
    private String buildSelectFields(List<String> fields) {
        // The result always starts with id, and a field named id is skipped so it is not selected
        // twice; for example [name, " id", code] gives "id,name,code".
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        for (String field : fields) {
            String trimmed = field.trim();
            if (!"id".equals(trimmed)) {
                sb.append(",").append(trimmed);
            }
        }
        return sb.toString();
    }

    /**
     * 从 DynamicObject 构建向量文本（直接取字段值，以空格拼接）
     */
    private String buildVectorText(DynamicObject row, List<String> fields) {
        StringBuilder sb = new StringBuilder();
        for (String field : fields) {
            String trimmed = field.trim();
            // Values are trimmed and joined by single spaces, with null or blank values skipped;
            // for example name "Pump ", code null and spec "A1" give "Pump A1". The method returns
            // null when nothing remains.
            Object value = row.get(trimmed);
            if (value == null) {
                continue;
            }
            String strValue = value.toString().trim();
            if (StringUtils.isEmpty(strValue)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(strValue);
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * 构建向量元数据
     */
    private Map<String, Object> buildMetadata(String bizId, String groupKey, String text) {
        // bizId, groupKey and the rendered text are stored with the vector.
        Map<String, Object> metadata = new HashMap<>(4);
        metadata.put("bizId", bizId);
        metadata.put("groupKey", groupKey);
        metadata.put("text", text);
        return metadata;
    }

    /**
     * 更新synclog进度
     */
    private void updateSynclogProgress(Long synclogId, int batchSize, long configId, String groupKey) {
        // Runs in a new transaction, apart from the caller's; on an exception it marks rollback
        // and rethrows, so the increment and the status change are undone together.
        try (TXHandle tx = TX.requiresNew("VectorInitServiceImpl.updateSynclogProgress")) {
            try {
                String updateSql = "UPDATE T_BD_VEC_SYNCLOG SET FSUCCESSCOUNT = FSUCCESSCOUNT + ? "
                        + "WHERE FID = ?";
                // The increment is applied in SQL, so sub-tasks of the same synclog add to the
                // stored value rather than overwriting it with a value computed in Java.
                DB.execute(DBRoute.of("sys"), updateSql, batchSize, synclogId);

                // 查询最新 successcount 判断是否完成
                DynamicObjectCollection queryResult = QueryServiceHelper.query("bd_vec_synclog",
                        "successcount,totalcount", new QFilter[]{new QFilter("id", "=", synclogId)});
                if (queryResult == null || queryResult.isEmpty()) {
                    logger.error("synclog 记录不存在, synclogId={}", synclogId);
                    // Returns without throwing, so the transaction closes and the increment stays
                    // committed.
                    return;
                }
                DynamicObject synclogRow = queryResult.get(0);
                int newSuccess = synclogRow.getInt("successcount");
                int totalCount = synclogRow.getInt("totalcount");

                // Example: a total of 250 split into sub-tasks of 100, 100 and 50; the call that
                // brings the count to 250 sets SUCCESS. Using >= also fires on any later call once
                // the count is already at the total.
                if (newSuccess >= totalCount) {
                    String statusSql = "UPDATE T_BD_VEC_SYNCLOG SET FSYNCSTATUS = ? WHERE FID = ?";
                    DB.execute(DBRoute.of("sys"), statusSql, "SUCCESS", synclogId);

                    // 标记 fgentry.inited = true
                    markConfigInited(configId, groupKey);
                    logger.info("向量初始化完成, synclogId={}, groupKey={}, successcount={}",
                            synclogId, groupKey, newSuccess);
                }
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 标记 bd_vec_config 的 fgentry 中指定字段组的 inited = true
     */
    private void markConfigInited(long configId, String groupKey) {
        // The whole config is loaded and saved, even when no entry matches groupKey.
        DynamicObject config = BusinessDataServiceHelper.loadSingle(configId, "bd_vec_config");
        if (config == null) {
            logger.error("bd_vec_config 记录不存在, configId={}", configId);
            return;
        }
        DynamicObjectCollection fgentryList = config.getDynamicObjectCollection("fgentry");
        if (fgentryList == null) {
            return;
        }
        for (DynamicObject entry : fgentryList) {
            // Only the first entry whose group_key equals groupKey is flagged.
            if (groupKey.equals(entry.getString("group_key"))) {
                entry.set("inited", true);
                break;
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{config});
        logger.info("已标记 fgentry.inited=true, configId={}, groupKey={}", configId, groupKey);
    }
}
