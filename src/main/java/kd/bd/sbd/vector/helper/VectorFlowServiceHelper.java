/*
 * Keeps vectors in step with business data. On delete it reads the flow index to find each
 * business id's vector ids, removes those vectors from the collection, then removes the flow
 * records. On refresh it delegates to VectorSyncServiceImpl and turns an errorCode of 1 into a
 * KDBizException.
 */
package kd.bd.sbd.vector.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.mservice.vdb.VectorSyncServiceImpl;
import kd.bd.sbd.vector.helper.config.VectorEntityConfig;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 向量流水服务 Helper：业务数据删除、变更时同步向量数据。
 */
public class VectorFlowServiceHelper {

    private static final Log log = LogFactory.getLog(VectorFlowServiceHelper.class);

    /**
     * 业务数据删除时，删除其向量及流水记录
     */
    public static void deleteVectorOnDelete(String entityName, List<String> bizIds) {
        VectorEntityConfig config = VectorEntityConfig.build(entityName);
        // Uses the same collection fallback as VDBVectorStoreHelper so vectors are removed from
        // the collection they were stored in.
        String collectionName = config != null ? config.getCollectionName() : entityName;

        // All flow records are read in one lookup before any deletion, because deleting the flow
        // records first would lose the vector ids.
        Map<String, List<Map<String, String>>> flowMap = VectorFlowEsHelper.getFlowRecordsByBizIds(entityName, bizIds);
        for (String bizId : bizIds) {
            // A bizId with no flow records yields an empty list, so no vectors are removed, but
            // its flow-record delete still runs.
            List<Map<String, String>> records = flowMap.getOrDefault(bizId, Collections.emptyList());
            List<String> vectorIds = new ArrayList<>(records.size());
            for (Map<String, String> record : records) {
                String vectorId = record.get("vectorId");
                // Skips the empty strings stored when a record had no vector id.
                if (vectorId != null && !vectorId.isEmpty()) {
                    vectorIds.add(vectorId);
                }
            }
            if (!vectorIds.isEmpty()) {
                VDBVectorStoreHelper.removeByIds(collectionName, vectorIds);
            }
            // Flow records go after the vectors, so if vector removal throws, the records remain
            // and a retry can still find the vector ids.
            VectorFlowEsHelper.deleteFlowRecordsByBizId(entityName, bizId);
        }
        log.info("删除业务数据向量完成, entityName={}, bizIds数量={}", entityName, bizIds.size());
    }

    /**
     * 按业务ID刷新向量数据，失败时抛出业务异常
     */
    public static void refreshVector(String entityName, List<String> bizIds) {
        Map<String, Object> parameter = new HashMap<>(4);
        parameter.put("entityName", entityName);
        parameter.put("bizIds", bizIds);
        Map<String, Object> result = new VectorSyncServiceImpl().refreshByIds(parameter);
        Object errorCode = result.get("errorCode");
        // Only a numeric errorCode of 1 counts as failure; a missing or other value returns
        // normally.
        if (errorCode instanceof Number && ((Number) errorCode).intValue() == 1) {
            throw new KDBizException((String) result.get("errorMsg"));
        }
    }
}
