/*
 * Keeps vector-store entries, and the flow records that link business ids to vector ids, in step
 * with current business rows. refreshByIds loads the requested rows, either through the config's
 * DataBuilder or by a direct query. It compares each field group's joined text with the texts held
 * in the ES flow records, then removes old vectors and flow records for rows that are missing or
 * changed. Changed rows are re-added through VDBVectorStoreHelper.addAll. The incremental path
 * keeps flow records in a database history table and reads its start time from bd_vec_synclog.
 * deleteByIds hands removal to VectorFlowServiceHelper.
 */
package kd.bd.sbd.mservice.vdb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.sbd.mservice.api.IVectorSyncService;
import kd.bd.sbd.vector.helper.VDBVectorStoreHelper;
import kd.bd.sbd.vector.helper.VectorFlowEsHelper;
import kd.bd.sbd.vector.helper.VectorFlowServiceHelper;
import kd.bd.sbd.vector.helper.config.FieldGroup;
import kd.bd.sbd.vector.helper.config.VectorEntityConfig;
import kd.bd.sbd.vector.helper.config.databuilder.DataBuilder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 向量同步服务实现
 *
 * <p>维护同步日志表 bd_vec_synclog。</p>
 */
public class VectorSyncServiceImpl implements IVectorSyncService {

    private static final Log log = LogFactory.getLog(VectorSyncServiceImpl.class);

    /**
     * 批量处理数据行：构建向量文本、写入 VDB、写入流水表
     *
     * @param rows           数据行集合
     * @param fieldGroups    字段组配置
     * @param collectionName VDB 集合名
     * @param historyTableName 流水表名
     */
    private void processBatch(DynamicObjectCollection rows,
                              List<FieldGroup> fieldGroups,
                              String collectionName,
                              String historyTableName) {

        // texts, metadataList and historyInfoList grow together, one entry per non-empty (row,
        // group) pair, so index i in each list refers to the same text; writeHistoryRecords later
        // pairs entry i with the i-th returned vector id.
        List<String> texts = new ArrayList<>();
        List<Map<String, Object>> metadataList = new ArrayList<>();
        // 记录每条向量文本对应的 bizId + groupKey，用于写入流水表
        List<String[]> historyInfoList = new ArrayList<>(); // [bizId, groupKey, text]

        for (DynamicObject row : rows) {
            String bizId = row.getString("id");

            for (FieldGroup group : fieldGroups) {
                String text = buildVectorText(row, group);
                // A group whose fields are all null or blank adds nothing, so a row with three
                // groups, one of them empty, yields two vectors.
                if (text == null || text.isEmpty()) {
                    continue;
                }

                Map<String, Object> metadata = new HashMap<>(4);
                metadata.put("bizId", bizId);
                metadata.put("groupKey", group.getGroupKey());
                metadata.put("text", text);

                texts.add(text);
                metadataList.add(metadata);
                historyInfoList.add(new String[]{bizId, group.getGroupKey(), text});
            }
        }

        // When no row yields any text, the vector store and the history table are not touched.
        if (texts.isEmpty()) {
            return;
        }

        // 批量写入向量库
        long addAllStart = System.currentTimeMillis();
        // The returned id list is read by position in writeHistoryRecords, so its order is taken
        // to match texts.
        List<String> vectorIds = VDBVectorStoreHelper.addAll(collectionName, texts, metadataList);
        long addAllCost = System.currentTimeMillis() - addAllStart;
        log.info("向量批量写入完成, collectionName={}, 写入{}条, 耗时{}ms",
                collectionName, texts.size(), addAllCost);

        // 批量写入流水表
        writeHistoryRecords(historyTableName, historyInfoList, vectorIds);
    }

    /**
     * 构建向量文本：拼接字段组中所有字段的值
     *
     * @param row   数据行
     * @param group 字段组
     * @return 拼接后的文本，如果所有字段均为空则返回 null
     */
    private String buildVectorText(DynamicObject row, FieldGroup group) {
        // Each value is turned into a string with toString and trimmed, blanks are dropped, and
        // the rest are joined in getFields order with one space. For example, fields [name, code]
        // with values " Steel " and "A1" give "Steel A1", and " Steel " and null give "Steel".
        StringBuilder sb = new StringBuilder();
        for (String field : group.getFields()) {
            Object val = row.get(field);
            if (val != null) {
                String strVal = val.toString().trim();
                if (!strVal.isEmpty()) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(strVal);
                }
            }
        }
        // Returning null rather than "" lets callers skip the group, and lets refreshByIds compare
        // it with a missing stored text through Objects.equals.
        return sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * 批量写入流水表记录
     *
     * @param historyTableName 流水表名
     * @param historyInfoList  流水信息列表 [bizId, groupKey, text]
     * @param vectorIds        向量ID列表
     */
    private void writeHistoryRecords(String historyTableName,
                                     List<String[]> historyInfoList,
                                     List<String> vectorIds) {
        // Builds one history object per info entry and saves them all in a single call; any
        // exception is logged, not rethrown, so the caller carries on.
        try {
            DynamicObject[] historyObjects = new DynamicObject[historyInfoList.size()];
            // One timestamp is shared by every record of the batch.
            Date now = new Date();

            for (int i = 0; i < historyInfoList.size(); i++) {
                String[] info = historyInfoList.get(i);
                DynamicObject historyObj = BusinessDataServiceHelper.newDynamicObject(historyTableName);
                historyObj.set("bizid", info[0]);
                historyObj.set("groupkey", info[1]);
                historyObj.set("vectortext", info[2]);
                // 向量ID由向量库返回，直接用于流水表关联
                historyObj.set("vectorid", vectorIds != null && i < vectorIds.size()
                        ? vectorIds.get(i) : "");
                historyObj.set("vectortime", now);
                historyObjects[i] = historyObj;
            }

            SaveServiceHelper.save(historyObjects);
        } catch (Exception e) {
            log.warn("流水表写入失败, historyTableName={}, 记录数={}",
                    historyTableName, historyInfoList.size(), e);
        }
    }

    /**
     * 构建查询字段列表
     *
     * @param fieldGroups 字段组配置
     * @return 逗号分隔的字段名列表
     */
    private String buildSelectFields(List<FieldGroup> fieldGroups) {
        // "id" leads the list because rows are later keyed by it. The LinkedHashSet drops fields
        // repeated across groups and keeps first-seen order, so groups [name, code] and [code,
        // desc] give "id,name,code,desc".
        StringBuilder sb = new StringBuilder("id");
        Set<String> fieldSet = new LinkedHashSet<>();
        for (FieldGroup group : fieldGroups) {
            fieldSet.addAll(group.getFields());
        }
        for (String field : fieldSet) {
            sb.append(",").append(field);
        }
        return sb.toString();
    }

    /**
     * 从参数中获取分页大小
     *
     * @param parameter 参数
     * @return 分页大小，默认 200
     */
    private int getPageSize(Map<String, Object> parameter) {
        // Only Number values are read here; unlike getLongParam, string values are not parsed.
        if (parameter.get("pageSize") != null) {
            return ((Number) parameter.get("pageSize")).intValue();
        }
        return 200;
    }

    /**
     * 从参数中安全获取 long 值
     *
     * @param parameter    参数
     * @param key          键名
     * @param defaultVal   默认值
     * @return long 值
     */
    private long getLongParam(Map<String, Object> parameter, String key, long defaultVal) {
        // Falls back to defaultVal for a null map, an absent key or a null value.
        if (parameter == null || !parameter.containsKey(key) || parameter.get(key) == null) {
            return defaultVal;
        }
        Object value = parameter.get(key);
        if (value instanceof Number) {
            // Fractional numbers are truncated by longValue, so 3.9 gives 3.
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                // "123" gives 123, while "abc" fails to parse and yields defaultVal, as does any
                // value that is neither Number nor String.
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                return defaultVal;
            }
        }
        return defaultVal;
    }

    // ==================== 按ID刷新向量数据 ====================

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> refreshByIds(Map<String, Object> parameter) {
        // Expects "entityName" as a String and "bizIds" as a List of String ids.
        String entityName = (String) parameter.get("entityName");
        List<String> bizIds = (List<String>) parameter.get("bizIds");

        log.info("按ID刷新向量数据开始, entityName={}, bizIds数量={}",
                entityName, bizIds != null ? bizIds.size() : 0);

        Map<String, Object> result = new HashMap<>(4);
        // A null or empty id list returns an empty map with no errorCode, whereas deleteByIds
        // returns errorCode 0 in that case.
        if (CollectionUtils.isEmpty(bizIds)) {
            return result;
        }

        try {
            VectorEntityConfig config = VectorEntityConfig.build(entityName);
            if (config == null) {
                // Thrown inside the try, so a missing config is reported as errorCode 1 with this
                // message rather than escaping the method.
                throw new KDBizException(
                        String.format(ResManager.loadKDString("未找到向量化配置：%s", "VectorSyncServiceImpl_2", "bd-sbd-mservice", new Object[0]), entityName));
            }

            String collectionName = config.getCollectionName();
            List<FieldGroup> fieldGroups = config.getFieldGroups();

            // 从ES批量查询已有的流水记录
            Map<String, List<Map<String, String>>> existingFlowMap =
                    VectorFlowEsHelper.getFlowRecordsByBizIds(entityName, bizIds);

            // 查询业务数据
            DataBuilder dataBuilder = config.getDataBuilder();
            DynamicObjectCollection rows;

            // A configured DataBuilder takes precedence; otherwise only id and the group fields
            // are queried by an id IN filter.
            if (dataBuilder != null) {
                rows = dataBuilder.buildByIds(bizIds);
            } else {
                String selectFields = buildSelectFields(fieldGroups);
                QFilter idFilter = new QFilter("id", "in", bizIds);
                rows = QueryServiceHelper.query(entityName, selectFields, new QFilter[]{idFilter});
            }

            // 按 ID 建立已查询到的业务数据索引
            Map<String, DynamicObject> rowMap = new HashMap<>(rows != null ? rows.size() : 1);
            if (rows != null) {
                for (DynamicObject row : rows) {
                    // Rows are keyed by getString("id"), so the requested bizIds must match that
                    // string form to be found.
                    rowMap.put(row.getString("id"), row);
                }
            }

            // 预分类：分离需要清理的 bizId 和需要刷新的数据行
            List<String> bizIdsToCleanup = new ArrayList<>();
            List<DynamicObject> rowsToRefresh = new ArrayList<>();

            // 第一遍遍历：只做判断，不写入任何数据
            for (String bizId : bizIds) {
                DynamicObject row = rowMap.get(bizId);
                // An id with no returned row, for example a deleted record, has its vectors and
                // flow records removed.
                if (row == null) {
                    // 业务数据不存在，需要清理
                    bizIdsToCleanup.add(bizId);
                    continue;
                }

                // 获取已有流水记录
                List<Map<String, String>> existingRecords = existingFlowMap.getOrDefault(bizId, Collections.emptyList());

                // 构建已有记录的 groupKey -> 文本映射
                Map<String, String> existingTextMap = new HashMap<>(existingRecords.size());
                for (Map<String, String> record : existingRecords) {
                    // Flow records are indexed by their "groupKey" and "text" fields; if two
                    // records share a groupKey, the later one wins.
                    existingTextMap.put(record.get("groupKey"), record.get("text"));
                }

                // 无流水记录或任意字段组文本变更则需要刷新
                boolean needRefresh = existingRecords.isEmpty();
                if (!needRefresh) {
                    for (FieldGroup group : fieldGroups) {
                        String newText = buildVectorText(row, group);
                        String existingText = existingTextMap.get(group.getGroupKey());
                        // 使用 Objects.equals 避免 newText 为 null 时 NPE
                        if (!Objects.equals(newText, existingText)) {
                            needRefresh = true;
                            break;
                        }
                    }
                }

                if (needRefresh) {
                    // 收集需要刷新的行
                    rowsToRefresh.add(row);
                } else {
                    log.info("向量数据未变更，跳过刷新, entityName={}, bizId={}", entityName, bizId);
                }
            }

            // 删除需要清理的向量和流水数据
            for (String bizId : bizIdsToCleanup) {
                List<Map<String, String>> records = existingFlowMap.getOrDefault(bizId, Collections.emptyList());
                List<String> vectorIdsToDelete = new ArrayList<>(records.size());
                for (Map<String, String> record : records) {
                    String vectorId = record.get("vectorId");
                    if (vectorId != null && !vectorId.isEmpty()) {
                        vectorIdsToDelete.add(vectorId);
                    }
                }
                if (!vectorIdsToDelete.isEmpty()) {
                    VDBVectorStoreHelper.removeByIds(collectionName, vectorIdsToDelete);
                }
                VectorFlowEsHelper.deleteFlowRecordsByBizId(entityName, bizId);
            }

            // 删除需要刷新数据的旧向量和流水数据
            for (DynamicObject row : rowsToRefresh) {
                String bizId = row.getString("id");
                List<Map<String, String>> records = existingFlowMap.getOrDefault(bizId, Collections.emptyList());
                List<String> vectorIdsToDelete = new ArrayList<>(records.size());
                for (Map<String, String> record : records) {
                    String vectorId = record.get("vectorId");
                    if (vectorId != null && !vectorId.isEmpty()) {
                        vectorIdsToDelete.add(vectorId);
                    }
                }
                if (!vectorIdsToDelete.isEmpty()) {
                    VDBVectorStoreHelper.removeByIds(collectionName, vectorIdsToDelete);
                }
                VectorFlowEsHelper.deleteFlowRecordsByBizId(entityName, bizId);
            }

            // 批量写入需要刷新的数据
            int processedCount = 0;
            if (!rowsToRefresh.isEmpty()) {
                processBatchWithEsFlow(rowsToRefresh, fieldGroups, collectionName, entityName);
                processedCount = rowsToRefresh.size();
            }

            log.info("按ID刷新向量数据完成, entityName={}, 跳过{}条, 刷新{}条, 清理{}条",
                    entityName, bizIds.size() - bizIdsToCleanup.size() - rowsToRefresh.size(),
                    processedCount, bizIdsToCleanup.size());

            result.put("errorCode", 0);
            result.put("processedCount", processedCount);
            // Skipped ids are the remainder. For example, 10 ids with 2 missing and 3 changed
            // report 5 skipped.
            result.put("skippedCount", bizIds.size() - bizIdsToCleanup.size() - rowsToRefresh.size());

        } catch (Exception e) {
            log.error("按ID刷新向量数据异常, entityName={}", entityName, e);
            result.put("errorCode", 1);
            result.put("errorMsg", e.getMessage());
        }

        return result;
    }

    /**
     * 批量处理数据行（使用ES流水表）
     */
    private void processBatchWithEsFlow(List<DynamicObject> rows,
                                        List<FieldGroup> fieldGroups,
                                        String collectionName,
                                        String entityName) {

        // Builds the same parallel lists as processBatch. Flow records are saved to ES instead of
        // a table, and a save error is rethrown so that refreshByIds reports errorCode 1.
        List<String> texts = new ArrayList<>();
        List<Map<String, Object>> metadataList = new ArrayList<>();
        List<String[]> historyInfoList = new ArrayList<>();

        for (DynamicObject row : rows) {
            String bizId = row.getString("id");

            for (FieldGroup group : fieldGroups) {
                String text = buildVectorText(row, group);
                if (text == null || text.isEmpty()) {
                    continue;
                }

                Map<String, Object> metadata = new HashMap<>(4);
                metadata.put("bizId", bizId);
                metadata.put("groupKey", group.getGroupKey());
                metadata.put("text", text);

                texts.add(text);
                metadataList.add(metadata);
                historyInfoList.add(new String[]{bizId, group.getGroupKey(), text});
            }
        }

        if (texts.isEmpty()) {
            return;
        }

        // 批量写入向量库
        long addAllStart = System.currentTimeMillis();
        List<String> vectorIds = VDBVectorStoreHelper.addAll(collectionName, texts, metadataList);
        long addAllCost = System.currentTimeMillis() - addAllStart;
        log.info("向量批量写入完成, collectionName={}, 写入{}条, 耗时{}ms",
                collectionName, texts.size(), addAllCost);

        // 写入ES流水表
        try {
            // historyInfoList and vectorIds are passed side by side, so their positions have to
            // line up as in processBatch.
            VectorFlowEsHelper.batchSaveFlowRecords(entityName, historyInfoList, vectorIds);
        } catch (Exception e) {
            log.error("写入ES流水记录异常, entityName={}", entityName, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 根据 bizId 查询流水表中的向量ID列表
     */
    private List<String> getVectorIdsByBizId(String historyTableName, String bizId) {
        // A query failure is logged and yields an empty list, so the caller skips vector removal
        // for that id but still deletes its history rows.
        List<String> vectorIds = new ArrayList<>();
        try {
            QFilter filter = new QFilter("bizid", "=", bizId);
            DynamicObjectCollection rows = QueryServiceHelper.query(
                    historyTableName, "vectorid", new QFilter[]{filter});
            if (rows != null) {
                for (DynamicObject row : rows) {
                    String vectorId = row.getString("vectorid");
                    if (vectorId != null && !vectorId.isEmpty()) {
                        vectorIds.add(vectorId);
                    }
                }
            }
        } catch (Exception e) {
            log.warn("从流水表查询向量ID失败, historyTableName={}, bizId={}", historyTableName, bizId, e);
        }
        return vectorIds;
    }

    /**
     * 根据 bizId 删除流水表中的所有记录
     */
    private void deleteHistoryByBizId(String historyTableName, String bizId) {
        // A delete failure is only logged; the caller goes on to write new vectors for the id.
        try {
            QFilter filter = new QFilter("bizid", "=", bizId);
            DeleteServiceHelper.delete(historyTableName, filter.toArray());
        } catch (Exception e) {
            log.warn("删除流水表记录失败, historyTableName={}, bizId={}", historyTableName, bizId, e);
        }
    }

    // ==================== 内部方法 ====================

    /**
     * 执行增量同步
     *
     * @param config   向量化配置
     * @param parameter 参数
     * @return 同步数据条数
     */
    private int doIncrSyncForEntity(VectorEntityConfig config, Map<String, Object> parameter) {
        String currentEntityName = config.getEntityName();
        String collectionName = config.getCollectionName();
        String historyTableName = config.getHistoryTableName();
        List<FieldGroup> fieldGroups = config.getFieldGroups();

        // pageSize caps how many changed rows one call reads, in ascending modifytime order on the
        // query path.
        int pageSize  = getPageSize(parameter);

        // 读取上次同步时间
        Date lastSyncTime = getLastSyncTime(currentEntityName);
        if (lastSyncTime == null) {
            // With no sync log, the epoch is used, so every row whose modifytime is after the
            // epoch counts as changed.
            lastSyncTime = new Date(0);
        }

        log.info("增量同步 entityName={}, lastSyncTime={}",
                currentEntityName, lastSyncTime);

        // 查询变更数据
        DataBuilder dataBuilder = config.getDataBuilder();
        DynamicObjectCollection changedRows;

        if (dataBuilder != null) {
            changedRows = dataBuilder.buildIncrement(lastSyncTime, pageSize);
        } else {
            // modifytime is added to the select list because the filter and the ordering use it.
            String selectFields = buildSelectFields(fieldGroups) + ",modifytime";
            QFilter timeFilter = new QFilter("modifytime", ">", lastSyncTime);
            changedRows = QueryServiceHelper.query(
                    currentEntityName,
                    selectFields,
                    new QFilter[]{timeFilter},
                    "modifytime asc",
                    pageSize);
        }

        if (changedRows == null || changedRows.isEmpty()) {
            log.info("增量同步 entityName={}, 无变更数据", currentEntityName);
            return 0;
        }

        int syncCount = 0;

        // 先清理变更记录对应的旧向量
        for (DynamicObject row : changedRows) {
            String bizId = row.getString("id");
            List<String> vectorIdsToDelete = getVectorIdsByBizId(historyTableName, bizId);
            if (!vectorIdsToDelete.isEmpty()) {
                VDBVectorStoreHelper.removeByIds(collectionName, vectorIdsToDelete);
            }
            deleteHistoryByBizId(historyTableName, bizId);
        }

        // 写入新向量并记录流水
        processBatch(changedRows, fieldGroups, collectionName, historyTableName);
        // The count is the number of changed rows read, not the number of vectors written.
        syncCount = changedRows.size();

        log.info("增量同步 entityName={}, 本次同步{}条", currentEntityName, syncCount);
        return syncCount;
    }

    /**
     * 读取上次同步时间
     */
    private Date getLastSyncTime(String entityName) {
        // Takes the first bd_vec_synclog row for the entity. Any read error returns null, which
        // doIncrSyncForEntity treats as the epoch.
        try {
            QFilter filter = new QFilter("entityname", "=", entityName);
            DynamicObjectCollection rows = QueryServiceHelper.query(
                    "bd_vec_synclog", "entityname,lastsynctime", new QFilter[]{filter});
            if (rows == null || rows.isEmpty()) {
                return null;
            }
            DynamicObject syncLog = rows.get(0);
            return syncLog.getDate("lastsynctime");
        } catch (Exception e) {
            log.warn("读取同步日志失败, entityName={}", entityName, e);
            return null;
        }
    }

    /**
     * 更新同步日志
     */
    private void updateSyncLog(String entityName,
                                int syncCount,
                                String status,
                                String errorMsg) {
        // Updates the first log row found for the entity, or creates one with createtime when
        // there is none. lastsynctime is set to the current time.
        try {
            Date now = new Date();
            QFilter filter = new QFilter("entityname", "=", entityName);
            DynamicObjectCollection existingRows = QueryServiceHelper.query(
                    "bd_vec_synclog", "id,entityname", new QFilter[]{filter});

            DynamicObject logObj;
            if (existingRows != null && !existingRows.isEmpty()) {
                Object logId = existingRows.get(0).get("id");
                logObj = BusinessDataServiceHelper.loadSingle(logId, "bd_vec_synclog");
            } else {
                logObj = BusinessDataServiceHelper.newDynamicObject("bd_vec_synclog");
                logObj.set("entityname", entityName);
                logObj.set("createtime", now);
            }

            logObj.set("lastsynctime", now);
            logObj.set("synccount", syncCount);
            logObj.set("syncstatus", status);
            // Messages longer than 1000 characters are cut to their first 1000; a 1500-character
            // message keeps characters 0 to 999.
            logObj.set("errormsg", errorMsg != null && errorMsg.length() > 1000
                    ? errorMsg.substring(0, 1000) : errorMsg);
            SaveServiceHelper.save(new DynamicObject[]{logObj});
        } catch (Exception e) {
            // Errors are logged and swallowed, so a log failure never fails the sync that called
            // it.
            log.warn("更新同步日志失败, entityName={}, status={}", entityName, status, e);
        }
    }

    /**
     * 更新同步日志（全量初始化专用）
     *
     * @param entityName 实体名称
     * @param syncCount  已处理数据条数
     * @param lastId     当前批次最后一条记录ID
     * @param status     状态
     * @param errorMsg   错误信息
     */
    private void updateSyncLogForFullInit(String entityName,
                                          int syncCount,
                                          long lastId,
                                          String status,
                                          String errorMsg) {
        // Same update-or-create as updateSyncLog, but the lookup also requires synctype
        // "full_init", and the row records lastId so a full load can be tracked batch by batch.
        try {
            Date now = new Date();
            QFilter entityFilter = new QFilter("entityname", "=", entityName);
            QFilter typeFilter = new QFilter("synctype", "=", "full_init");
            DynamicObjectCollection existingRows = QueryServiceHelper.query(
                    "bd_vec_synclog", "id,entityname", new QFilter[]{entityFilter, typeFilter});

            DynamicObject logObj;
            if (existingRows != null && !existingRows.isEmpty()) {
                Object logId = existingRows.get(0).get("id");
                logObj = BusinessDataServiceHelper.loadSingle(logId, "bd_vec_synclog");
            } else {
                logObj = BusinessDataServiceHelper.newDynamicObject("bd_vec_synclog");
                logObj.set("entityname", entityName);
                logObj.set("synctype", "full_init");
                logObj.set("createtime", now);
            }

            logObj.set("lastsynctime", now);
            logObj.set("synccount", syncCount);
            logObj.set("lastid", lastId);
            logObj.set("syncstatus", status);
            logObj.set("errormsg", errorMsg != null && errorMsg.length() > 1000
                    ? errorMsg.substring(0, 1000) : errorMsg);
            SaveServiceHelper.save(new DynamicObject[]{logObj});
        } catch (Exception e) {
            log.warn("更新全量初始化同步日志失败, entityName={}, lastId={}, status={}",
                    entityName, lastId, status, e);
        }
    }

    // ==================== 微服务删除向量数据 ====================

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> deleteByIds(Map<String, Object> parameter) {
        // Uses the same "entityName" and "bizIds" parameter keys as refreshByIds.
        String entityName = (String) parameter.get("entityName");
        List<String> bizIds = (List<String>) parameter.get("bizIds");

        log.info("微服务删除向量数据开始, entityName={}, bizIds数量={}",
                entityName, bizIds != null ? bizIds.size() : 0);

        Map<String, Object> result = new HashMap<>(4);
        if (CollectionUtils.isEmpty(bizIds)) {
            // An empty or null list still returns errorCode 0 with deletedCount 0.
            result.put("errorCode", 0);
            result.put("deletedCount", 0);
            return result;
        }

        try {
            // 调用 VectorFlowServiceHelper 的同步删除方法
            VectorFlowServiceHelper.deleteVectorOnDelete(entityName, bizIds);

            result.put("errorCode", 0);
            // deletedCount is the number of ids requested; it is not a count returned by the
            // delete call.
            result.put("deletedCount", bizIds.size());

            log.info("微服务删除向量数据完成, entityName={}, 删除{}条",
                    entityName, bizIds.size());

        } catch (Exception e) {
            // Failures are returned as errorCode 1 with the exception message instead of being
            // thrown to the caller.
            log.error("微服务删除向量数据异常, entityName={}", entityName, e);
            result.put("errorCode", 1);
            result.put("errorMsg", e.getMessage());
        }

        return result;
    }
}
