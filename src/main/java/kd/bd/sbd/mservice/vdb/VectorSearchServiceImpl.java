/*
 * Runs vector searches and shapes their results into maps of plain values. getVectors finds a
 * collection name from the entity code and searches it with a result cap and a minimum score, both
 * read from the parameter map or defaulted. It then turns each match into a map of id, score, text
 * and metadata. The other public methods hand off to VDBVectorStoreHelper: the customer and
 * material-sales methods first fix entityName in the caller's map, and the ...ByES variants pass
 * true as the helper's flag. The private helpers map a query to code-and-name text or keep the
 * best score per bizId; the only shared state is the static logger.
 */
package kd.bd.sbd.mservice.vdb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.mservice.api.IVectorSearchService;
import kd.bd.sbd.vector.helper.MatchResult;
import kd.bd.sbd.vector.helper.VDBVectorStoreHelper;
import kd.bd.sbd.vector.helper.config.VectorEntityConfig;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 向量检索服务实现
 */
public class VectorSearchServiceImpl implements IVectorSearchService {

    private static final Log log = LogFactory.getLog(VectorSearchServiceImpl.class);


    @Override
    public List<Map<String, Object>> getVectors(Map<String, Object> parameter) {
        // Both values are cast directly, so a value that is not a String throws
        // ClassCastException, while a missing key gives null.
        String entityName = (String) parameter.get("entityName");
        String query = (String) parameter.get("query");

        // 1. 根据实体编码获取向量集合名称
        VectorEntityConfig config = VectorEntityConfig.build(entityName);
        // When build returns null, the entity code itself is searched as the collection name, so
        // "bd_customer" would be searched as-is.
        String collectionName = (config != null) ? config.getCollectionName() : entityName;

        log.info("向量检索开始, entityName={}, collectionName={}, query={}", entityName, collectionName, query);

        // Any Number is accepted and narrowed, so a maxResults of 7.9 becomes 7.
        int maxResults = getMaxResults(parameter);
        double minScore = getMinScore(parameter);

        List<MatchResult> matchResults;
        try {
            // 2. 调用VDBVectorStoreHelper.search
            matchResults = VDBVectorStoreHelper.search(collectionName, query, maxResults, minScore);
        } catch (Exception e) {
            // The original exception is not attached; only its message reaches the KDBizException
            // text through the localized format string.
            log.info("向量检索异常, entityName={}, collectionName={}, query={}", entityName, collectionName, query);
            throw new KDBizException(String.format(ResManager.loadKDString("异常信息：%s",
                                    "VectorSearchServiceImpl_1",
                                    "bd-sbd-mservice",
                                    new Object[0]),
                            e.getMessage()));
        }

        // Null and empty results both return the same immutable empty list, so callers must not
        // add to it.
        if (matchResults == null || matchResults.isEmpty()) {
            return Collections.emptyList();
        }


        List<Map<String, Object>> resultList = new ArrayList<>(matchResults.size());
        for (MatchResult result : matchResults) {
            // The capacity of 4 matches the four possible keys; "metadata" is left out entirely
            // when a match has none.
            Map<String, Object> item = new HashMap<>(4);
            item.put("vectorId", result.getId());
            item.put("score", result.getScore());
            item.put("text", result.getText());
            if (result.getMetadata() != null) {
                item.put("metadata", result.getMetadata().toMap());
            }
            resultList.add(item);
        }
        return resultList;
    }

    /**
     * 根据向量相似度查询业务数据
     *
     * @param parameter 查询参数
     */
    @Override
    public List<Map<String, Object>> getDatasByVector(Map<String, Object> parameter) {
        return VDBVectorStoreHelper.getDataByVectorScore(parameter, false);
    }

    @Override
    public List<Map<String, Object>> searchCustomer(Map<String, Object> parameter) {
        // 固定客户信息向量空间名
        parameter.put("entityName", "bd_customer");
        // The put writes into the caller's own map, so any entityName the caller passed is
        // replaced and stays replaced after the call.
        return VDBVectorStoreHelper.getDataByVectorScore(parameter, false);
    }

    @Override
    public List<Map<String, Object>> searchCustomerByES(Map<String, Object> parameter) {
        parameter.put("entityName", "bd_customer");
        // Identical to searchCustomer except for the true flag passed to the helper.
        return VDBVectorStoreHelper.getDataByVectorScore(parameter, true);
    }

    @Override
    public Map<String, List<Map<String, Object>>> searchMaterialSalInfo(Map<String, Object> parameter) {
        parameter.put("entityName", "bd_materialsalinfo");
        // The batch helper returns results grouped under string keys rather than as one flat list.
        return VDBVectorStoreHelper.batchGetDataByVectorScore(parameter, false);
    }

    @Override
    public Map<String, List<Map<String, Object>>> searchMaterialSalInfoByES(Map<String, Object> parameter) {
        parameter.put("entityName", "bd_materialsalinfo");
        return VDBVectorStoreHelper.batchGetDataByVectorScore(parameter, true);
    }
    /**
     * 通过客户对照向量库匹配，将用户输入的客户信息转换为标准编码和名称
     *
     * @param parameter 参数，包含 query（用户原始输入）和可选的 minScore
     * @return 匹配到的编码和名称，未匹配时返回原始 query
     */
    private String resolveQueryByCustomerMapping(Map<String, Object> parameter) {
        String originalQuery = (String) parameter.get("query");

        // 客户匹配场景使用较高的相似度阈值，确保精确匹配
        double minScore = 0.9;
        // The default of 0.9 is stricter than getMinScore's 0.85, but an explicit minScore
        // overrides it here too.
        Object minScoreObj = parameter.get("minScore");
        if (minScoreObj != null) {
            minScore = ((Number) minScoreObj).doubleValue();
        }

        try {
            // Only the single best match at or above the threshold is requested, from a fixed
            // collection.
            List<MatchResult> matchResults = VDBVectorStoreHelper.search(
                    "vec_cus_material", originalQuery, 1, minScore);

            // A null result would throw inside the try, and the catch below would also return the
            // original query.
            if (matchResults.isEmpty()) {
                return originalQuery;
            }

            MatchResult bestMatch = matchResults.get(0);
            if (bestMatch.getMetadata() == null) {
                return originalQuery;
            }

            Map<String, Object> metaMap = bestMatch.getMetadata().toMap();
            Object codeObj = metaMap.get("code");
            Object nameObj = metaMap.get("name");

            if (nameObj == null && codeObj == null) {
                return originalQuery;
            }

            // A missing part becomes an empty string and trim drops the extra space, so code
            // "30.02" with no name yields "30.02".
            String name = nameObj != null ? String.valueOf(nameObj) : "";
            String code = codeObj != null ? String.valueOf(codeObj) : "";

            // 拼接编码和名称作为标准输入，如 "30.02 氯化钾"
            String mappedQuery = (code + " " + name).trim();
            log.info("物料销售信息检索：客户对照匹配成功, originalQuery={}, mappedQuery={}, score={}",
                    originalQuery, mappedQuery, bestMatch.getScore());

            // If code and name are both empty strings, the mapped text is empty and the original
            // query is kept.
            return mappedQuery.isEmpty() ? originalQuery : mappedQuery;
        } catch (Exception e) {
            // Failures never propagate, so the caller always gets a usable query string.
            log.warn("物料销售信息检索：客户对照匹配异常，使用原始query, originalQuery={}", originalQuery, e);
            return originalQuery;
        }
    }

    /**
     * 获取最大返回条数，默认5
     */
    private int getMaxResults(Map<String, Object> parameter) {
        if (parameter.get("maxResults") != null) {
            return ((Number) parameter.get("maxResults")).intValue();
        }
        return 5;
    }

    /**
     * 获取最小相似度阈值，默认0.85
     */
    private double getMinScore(Map<String, Object> parameter) {
        if (parameter.get("minScore") != null) {
            return ((Number) parameter.get("minScore")).doubleValue();
        }
        return 0.85;
    }

    /**
     * 按bizId去重，每个bizId只保留最高score的结果。
     *
     * @param matchResults 原始匹配结果列表
     * @return 去重后的 bizId -> 最高score 映射
     */
    private Map<String, Double> deduplicateByBizId(List<MatchResult> matchResults) {
        // LinkedHashMap keeps each bizId in the order it was first seen, even when a later result
        // raises its score.
        Map<String, Double> bizIdScoreMap = new LinkedHashMap<>();
        for (MatchResult result : matchResults) {
            if (result.getMetadata() == null) {
                continue;
            }
            Map<String, Object> metaMap = result.getMetadata().toMap();
            Object bizIdObj = metaMap.get("bizId");
            if (bizIdObj == null) {
                continue;
            }
            // String.valueOf gives the Long 1001 and the String "1001" the same key.
            String bizId = String.valueOf(bizIdObj);
            double score = result.getScore();

            Double existingScore = bizIdScoreMap.get(bizId);
            // The strict comparison keeps the first score on a tie; scores 0.88 then 0.92 for one
            // bizId leave 0.92.
            if (existingScore == null || score > existingScore) {
                bizIdScoreMap.put(bizId, score);
            }
        }
        return bizIdScoreMap;
    }
}
