/*
 * Keeps one in-process embedding store per collection name, all fed by one lazily created
 * bge-small-zh model, and layers business-data lookup on top. add and addAll embed text and create
 * the collection on first write, while search and removeByIds never create one, so a collection
 * that was never written returns nothing. getDataByVectorScore resolves the collection through
 * VectorEntityConfig, searches either these stores or the Lucene flow index, folds hits into one
 * best score per bizId, then loads those business rows and ranks them. Stores live only in static
 * memory, so their contents last as long as the class in this process.
 */
package kd.bd.sbd.vector.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.embedding.onnx.bgesmallzhv15q.BgeSmallZhV15QuantizedEmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingMatch;
import dev.langchain4j.store.embedding.EmbeddingSearchRequest;
import dev.langchain4j.store.embedding.filter.Filter;
import dev.langchain4j.store.embedding.filter.MetadataFilterBuilder;
import dev.langchain4j.store.embedding.inmemory.InMemoryEmbeddingStore;
import kd.bd.sbd.vector.helper.config.FieldGroup;
import kd.bd.sbd.vector.helper.config.VectorEntityConfig;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 向量库 Helper。
 * <p>每个集合一个内存向量库，文本由 bge-small-zh 模型向量化。</p>
 */
public class VDBVectorStoreHelper {

    private static final Log log = LogFactory.getLog(VDBVectorStoreHelper.class);

    /** 集合名 -> 向量库 */
    private static final Map<String, InMemoryEmbeddingStore<TextSegment>> STORES = new ConcurrentHashMap<>();

    /** 向量模型，首次使用时创建 */
    private static volatile EmbeddingModel embeddingModel;

    /**
     * 新增一条向量
     *
     * @return 向量ID
     */
    public static String add(String collectionName, String text, Map<String, Object> metadata) {
        // A null metadata map becomes empty Metadata through toMetadata, so the segment always
        // carries a Metadata object.
        TextSegment segment = TextSegment.from(text, toMetadata(metadata));
        Embedding embedding = getEmbeddingModel().embed(segment).content();
        // The first add for a name creates the store; the returned id is the one the store assigns
        // to this embedding.
        return getOrCreateStore(collectionName).add(embedding, segment);
    }

    /**
     * 批量新增向量
     *
     * @return 向量ID列表，与 texts 顺序一致
     */
    public static List<String> addAll(String collectionName, List<String> texts, List<Map<String, Object>> metadataList) {
        // Metadata is matched to texts by index; with 3 texts and a 1-element metadataList, texts
        // 2 and 3 get empty metadata, and a null list gives all of them empty metadata.
        List<TextSegment> segments = new ArrayList<>(texts.size());
        for (int i = 0; i < texts.size(); i++) {
            Map<String, Object> metadata = metadataList != null && i < metadataList.size() ? metadataList.get(i) : null;
            segments.add(TextSegment.from(texts.get(i), toMetadata(metadata)));
        }
        // embedAll returns embeddings in segment order, which addAll relies on to pair each
        // embedding with its own segment and to keep returned ids in text order.
        List<Embedding> embeddings = getEmbeddingModel().embedAll(segments).content();
        return getOrCreateStore(collectionName).addAll(embeddings, segments);
    }

    /**
     * 向量检索
     */
    public static List<MatchResult> search(String collectionName, String query, int maxResults, double minScore) {
        // Passes a null filter map, so every entry in the collection is a candidate.
        return search(collectionName, query, maxResults, minScore, null);
    }

    /**
     * 向量检索，元数据过滤条件按 key = value 且关系组合
     *
     * @return 匹配结果，按得分从高到低
     */
    public static List<MatchResult> search(String collectionName, String query, int maxResults, double minScore,
                                           Map<String, String> metadataFilters) {
        // Looks up without creating, so an unknown collection returns an empty list before the
        // embedding model is even loaded.
        InMemoryEmbeddingStore<TextSegment> store = STORES.get(collectionName);
        if (store == null) {
            return new ArrayList<>();
        }

        // Filters are chained with AND; {bizId=1, groupKey=g} becomes and(bizId=="1",
        // groupKey=="g"), and a null or empty map leaves the filter null, meaning no metadata
        // restriction.
        Filter filter = null;
        if (metadataFilters != null) {
            for (Map.Entry<String, String> entry : metadataFilters.entrySet()) {
                Filter keyFilter = MetadataFilterBuilder.metadataKey(entry.getKey()).isEqualTo(entry.getValue());
                filter = filter == null ? keyFilter : Filter.and(filter, keyFilter);
            }
        }

        // The query goes through the same model as stored texts so both vectors live in one space
        // and their scores compare.
        Embedding queryEmbedding = getEmbeddingModel().embed(query).content();
        EmbeddingSearchRequest request = EmbeddingSearchRequest.builder()
                .queryEmbedding(queryEmbedding)
                .maxResults(maxResults)
                .minScore(minScore)
                .filter(filter)
                .build();

        List<MatchResult> results = new ArrayList<>();
        for (EmbeddingMatch<TextSegment> match : store.search(request).matches()) {
            TextSegment segment = match.embedded();
            // A match without a stored segment still produces a result, with null text and
            // metadata, which getDataByVectorScore then skips.
            results.add(new MatchResult(match.embeddingId(), match.score(),
                    segment != null ? segment.text() : null,
                    segment != null ? segment.metadata() : null));
        }
        return results;
    }

    /**
     * 按向量ID删除
     */
    public static void removeByIds(String collectionName, List<String> ids) {
        // Removing from an unknown collection is a no-op rather than creating an empty store.
        InMemoryEmbeddingStore<TextSegment> store = STORES.get(collectionName);
        if (store == null) {
            return;
        }
        store.removeAll(ids);
    }

    /**
     * 按向量相似度查询业务数据
     *
     * @param parameter entityName、query、maxResults（默认5）、minScore（默认0.85）
     * @param useEs     是否使用ES流水文本检索
     * @return 业务数据行（含 score），按得分从高到低
     */
    public static List<Map<String, Object>> getDataByVectorScore(Map<String, Object> parameter, boolean useEs) {
        String entityName = (String) parameter.get("entityName");
        String query = (String) parameter.get("query");
        // The cast to Number accepts Integer, Long or Double values; a value of another type, such
        // as a String, throws ClassCastException.
        int maxResults = parameter.get("maxResults") != null
                ? ((Number) parameter.get("maxResults")).intValue() : 5;
        double minScore = parameter.get("minScore") != null
                ? ((Number) parameter.get("minScore")).doubleValue() : 0.85;

        VectorEntityConfig config = VectorEntityConfig.build(entityName);
        // With no bd_vec_config row the entity name itself is used as the collection name,
        // matching the fallback in VectorFlowServiceHelper.
        String collectionName = config != null ? config.getCollectionName() : entityName;

        // The flow-index path is keyed by entity name, not collection, and ignores minScore, since
        // Lucene scores are not on the same scale as embedding similarity.
        List<MatchResult> matchResults = useEs
                ? VectorFlowEsHelper.search(entityName, query, maxResults)
                : search(collectionName, query, maxResults, minScore);

        // 按 bizId 保留最高得分
        Map<String, Double> bizIdScoreMap = new LinkedHashMap<>();
        // Several vectors can belong to one business record, one per field group; hits for bizId
        // 10 scoring 0.90 and 0.95 keep only 0.95, and hits without metadata or bizId are dropped.
        for (MatchResult result : matchResults) {
            if (result.getMetadata() == null) {
                continue;
            }
            Object bizIdObj = result.getMetadata().toMap().get("bizId");
            if (bizIdObj == null) {
                continue;
            }
            // bizId is turned into a String so Long and String metadata values for the same id
            // fall into one key.
            String bizId = String.valueOf(bizIdObj);
            Double existingScore = bizIdScoreMap.get(bizId);
            if (existingScore == null || result.getScore() > existingScore) {
                bizIdScoreMap.put(bizId, result.getScore());
            }
        }

        log.info("向量得分查询业务数据, entityName={}, useEs={}, query={}, 命中{}条",
                entityName, useEs, query, bizIdScoreMap.size());
        // Returning here avoids running a query with an empty id list.
        if (bizIdScoreMap.isEmpty()) {
            return new ArrayList<>();
        }

        // 查询字段：id + 字段组字段（去重）
        Set<String> fieldSet = new LinkedHashSet<>();
        fieldSet.add("id");
        if (config != null) {
            for (FieldGroup group : config.getFieldGroups()) {
                fieldSet.addAll(group.getFields());
            }
        }
        // Ids are passed as the strings collected above.
        QFilter idFilter = new QFilter("id", "in", new ArrayList<>(bizIdScoreMap.keySet()));
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, String.join(",", fieldSet),
                new QFilter[]{idFilter});

        List<Map<String, Object>> resultList = new ArrayList<>();
        for (DynamicObject row : rows) {
            // Each row is copied into a new map so adding score does not touch the queried row.
            Map<String, Object> item = new LinkedHashMap<>(row.toMap());
            // The score is found through the row id's string form; a row whose id string differs
            // from the collected bizId gets a null score.
            item.put("score", bizIdScoreMap.get(row.getString("id")));
            resultList.add(item);
        }
        // Sorts by score descending with null scores last, since the database query returns rows
        // in its own order rather than by score.
        resultList.sort(Comparator.comparing((Map<String, Object> item) -> (Double) item.get("score"),
                Comparator.nullsLast(Comparator.reverseOrder())));
        return resultList;
    }

    /**
     * 多个查询文本分别按向量相似度查询业务数据
     *
     * @param parameter queries（查询文本列表），其余参数同 getDataByVectorScore
     * @return 查询文本 -> 业务数据行
     */
    @SuppressWarnings("unchecked")
    public static Map<String, List<Map<String, Object>>> batchGetDataByVectorScore(Map<String, Object> parameter,
                                                                                boolean useEs) {
        // A null queries list gives an empty map.
        List<String> queries = (List<String>) parameter.get("queries");
        Map<String, List<Map<String, Object>>> resultMap = new LinkedHashMap<>();
        if (queries == null) {
            return resultMap;
        }
        for (String query : queries) {
            // Each query gets its own copy of parameter, so the caller's map is never changed and
            // every run shares the same entityName, maxResults and minScore.
            Map<String, Object> queryParam = new HashMap<>(parameter);
            queryParam.put("query", query);
            // Repeated query texts share one key, so the later run replaces the earlier list while
            // the key keeps its first position.
            resultMap.put(query, getDataByVectorScore(queryParam, useEs));
        }
        return resultMap;
    }

    private static InMemoryEmbeddingStore<TextSegment> getOrCreateStore(String collectionName) {
        // computeIfAbsent on the ConcurrentHashMap makes concurrent first writes to one name share
        // a single store.
        return STORES.computeIfAbsent(collectionName, key -> new InMemoryEmbeddingStore<>());
    }

    private static Metadata toMetadata(Map<String, Object> metadata) {
        return metadata == null ? new Metadata() : Metadata.from(metadata);
    }

    /**
     * Double-checked locking on a volatile field: only the first caller pays for building the
     * model, and the volatile read lets the unlocked check see a fully built instance.
     */
    private static EmbeddingModel getEmbeddingModel() {
        if (embeddingModel == null) {
            synchronized (VDBVectorStoreHelper.class) {
                if (embeddingModel == null) {
                    embeddingModel = new BgeSmallZhV15QuantizedEmbeddingModel();
                }
            }
        }
        return embeddingModel;
    }
}
