/*
 * Exposes vector-store add, batch add, search and delete as a map-driven service. Each method
 * reads its inputs from fixed keys of the parameter map, logs the call and delegates to
 * VDBVectorStoreHelper. Any exception from the helper is logged with its collection name. It is
 * then rethrown as a KDBizException whose text is a short operation label followed by the original
 * message. Search results are turned from MatchResult objects into plain maps, so callers need no
 * helper types.
 */
package kd.bd.sbd.mservice.vdb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.sbd.mservice.api.IVDBVectorStoreService;
import kd.bd.sbd.vector.helper.MatchResult;
import kd.bd.sbd.vector.helper.VDBVectorStoreHelper;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * VDB向量存储服务实现。
 */
public class VDBVectorStoreServiceImpl implements IVDBVectorStoreService {

    private static final Log logger = LogFactory.getLog(VDBVectorStoreServiceImpl.class);

    @Override
    public String add(Map<String, Object> parameter) {
        // Values are cast directly from the map, so a value of the wrong type fails here with a
        // ClassCastException before the try block and is not wrapped in a KDBizException.
        String collectionName = (String) parameter.get("collectionName");
        String text = (String) parameter.get("text");
        @SuppressWarnings("unchecked")
        Map<String, Object> metadata = (Map<String, Object>) parameter.get("metadata");

        // Only the text length is logged, not the text itself; a missing text logs as length 0 and
        // is still passed on to the helper.
        logger.info("新增向量数据, collectionName={}, text.length={}", 
                collectionName, text != null ? text.length() : 0);

        try {
            String vectorId = VDBVectorStoreHelper.add(collectionName, text, metadata);
            logger.info("新增向量数据成功, vectorId={}", vectorId);
            return vectorId;
        } catch (Exception e) {
            logger.error("新增向量数据失败, collectionName={}", collectionName, e);
            throw new KDBizException("add vdb error: " + e.getMessage());
        }
    }

    @Override
    public List<String> addAll(Map<String, Object> parameter) {
        String collectionName = (String) parameter.get("collectionName");
        @SuppressWarnings("unchecked")
        List<String> texts = (List<String>) parameter.get("texts");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> metadataList = (List<Map<String, Object>>) parameter.get("metadataList");

        logger.info("批量新增向量数据, collectionName={}, count={}", collectionName, texts != null ? texts.size() : 0);

        // An absent or empty texts list returns a new empty list without calling the helper.
        // metadataList is not checked and is passed through as given, including null.
        if (texts == null || texts.isEmpty()) {
            logger.warn("批量新增向量数据, texts为空");
            return new ArrayList<>();
        }

        try {
            List<String> vectorIds = VDBVectorStoreHelper.addAll(collectionName, texts, metadataList);
            logger.info("批量新增向量数据成功, count={}", vectorIds.size());
            return vectorIds;
        } catch (Exception e) {
            logger.error("批量新增向量数据失败, collectionName={}", collectionName, e);
            throw new KDBizException("batch add vdb error: " + e.getMessage());
        }
    }

    @Override
    public List<Map<String, Object>> search(Map<String, Object> parameter) {
        String collectionName = (String) parameter.get("collectionName");
        String query = (String) parameter.get("query");
        
        // Both limits accept any Number, so a Long or a Double works, and maxResults goes through
        // intValue, so 7.9 becomes 7. Missing keys default to 5 results and a minimum score of
        // 0.5.
        Integer maxResults = parameter.get("maxResults") != null 
                ? ((Number) parameter.get("maxResults")).intValue() : 5;
        Double minScore = parameter.get("minScore") != null 
                ? ((Number) parameter.get("minScore")).doubleValue() : 0.5;
        @SuppressWarnings("unchecked")
        Map<String, String> metadataFilters = (Map<String, String>) parameter.get("metadataFilters");

        logger.info("向量检索, collectionName={}, query={}, maxResults={}, minScore={}, filters={}",
                collectionName, query, maxResults, minScore, metadataFilters);

        try {
            List<MatchResult> results = VDBVectorStoreHelper.search(
                    collectionName, query, maxResults, minScore, metadataFilters);

            // Each match becomes a map with the keys id, score, text and metadata, kept in the
            // helper's result order. Null metadata is replaced by an empty map so callers can read
            // it without a null check.
            List<Map<String, Object>> responseList = results.stream()
                    .map(result -> {
                        Map<String, Object> map = new HashMap<>(8);
                        map.put("id", result.getId());
                        map.put("score", result.getScore());
                        map.put("text", result.getText());
                        map.put("metadata", result.getMetadata() != null 
                                ? result.getMetadata().toMap() : new HashMap<>());
                        return map;
                    })
                    .collect(Collectors.toList());

            logger.info("向量检索成功, resultCount={}", responseList.size());
            return responseList;
        } catch (Exception e) {
            logger.error("向量检索失败, collectionName={}, query={}", collectionName, query, e);
            throw new KDBizException("vdb search error : " + e.getMessage());
        }
    }

    @Override
    public void removeByIds(Map<String, Object> parameter) {
        String collectionName = (String) parameter.get("collectionName");
        @SuppressWarnings("unchecked")
        List<String> ids = (List<String>) parameter.get("ids");

        logger.info("删除向量数据, collectionName={}, count={}", collectionName, ids != null ? ids.size() : 0);

        // Unlike add, an empty id list is not an error: the method logs a warning and returns
        // without contacting the store.
        if (ids == null || ids.isEmpty()) {
            logger.warn("删除向量数据, ids为空");
            return;
        }

        try {
            VDBVectorStoreHelper.removeByIds(collectionName, ids);
            logger.info("删除向量数据成功, count={}", ids.size());
        } catch (Exception e) {
            logger.error("删除向量数据失败, collectionName={}", collectionName, e);
            throw new KDBizException("delete vdb error : " + e.getMessage());
        }
    }
}
