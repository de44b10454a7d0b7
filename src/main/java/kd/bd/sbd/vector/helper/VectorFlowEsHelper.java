/*
 * Keeps one in-memory Lucene index per entity name, recording which vector ids were made for which
 * business id, group key and text. Only batchSaveFlowRecords creates an index; lookups, deletes
 * and searches on an entity with no index return empty or do nothing. Every write ends in a commit
 * because readers are opened from the directory and see only committed data. search serves as the
 * text-based alternative to vector search and returns MatchResult objects whose metadata carries
 * bizId and groupKey like vector hits do.
 */
package kd.bd.sbd.vector.helper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermInSetQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.QueryBuilder;

import dev.langchain4j.data.document.Metadata;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 向量流水ES Helper。
 * <p>每个实体一个进程内 Lucene 索引，记录业务数据与向量的对应关系。</p>
 */
public class VectorFlowEsHelper {

    private static final Log log = LogFactory.getLog(VectorFlowEsHelper.class);

    /**
     * bizId and groupKey match the metadata keys VDBVectorStoreHelper reads, which lets Lucene
     * hits go through the same bizId grouping as vector hits.
     */
    private static final String FIELD_BIZ_ID = "bizId";
    private static final String FIELD_GROUP_KEY = "groupKey";
    private static final String FIELD_TEXT = "text";
    private static final String FIELD_VECTOR_ID = "vectorId";

    /**
     * One analyzer is used both to index text and to build queries, so query tokens split the same
     * way as indexed tokens.
     */
    private static final Analyzer ANALYZER = new StandardAnalyzer();

    /** 实体名 -> 索引写入器 */
    private static final Map<String, IndexWriter> WRITERS = new ConcurrentHashMap<>();

    /**
     * 批量保存流水记录
     *
     * @param records   流水信息 [bizId, groupKey, text]
     * @param vectorIds 向量ID列表，与 records 按下标对应，缺少时记为空串
     */
    public static void batchSaveFlowRecords(String entityName, List<String[]> records, List<String> vectorIds) {
        // The only path that creates an index for an entity.
        IndexWriter writer = getOrCreateWriter(entityName);
        try {
            for (int i = 0; i < records.size(); i++) {
                String[] record = records.get(i);
                // A missing vector id is stored as an empty string, which VectorFlowServiceHelper
                // skips when removing vectors.
                String vectorId = vectorIds != null && i < vectorIds.size() ? vectorIds.get(i) : "";
                Document doc = new Document();
                // StringField is indexed as one untokenized term, so bizId can be matched exactly
                // by TermInSetQuery and by deleteDocuments; each record needs at least three
                // elements.
                doc.add(new StringField(FIELD_BIZ_ID, record[0], Field.Store.YES));
                doc.add(new StringField(FIELD_GROUP_KEY, record[1], Field.Store.YES));
                // TextField is tokenized by the analyzer, which makes the text searchable by
                // words.
                doc.add(new TextField(FIELD_TEXT, record[2], Field.Store.YES));
                doc.add(new StringField(FIELD_VECTOR_ID, vectorId, Field.Store.YES));
                writer.addDocument(doc);
            }
            // One commit after the whole batch makes the records visible to readers; if
            // addDocument fails part-way, the documents already added stay in the writer and
            // become visible at the next commit.
            writer.commit();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        log.info("保存向量流水记录, entityName={}, 记录数={}", entityName, records.size());
    }

    /**
     * 按业务ID批量查询流水记录
     *
     * @return bizId -> 流水记录（bizId、groupKey、text、vectorId），无记录的 bizId 不在结果中
     */
    public static Map<String, List<Map<String, String>>> getFlowRecordsByBizIds(String entityName, List<String> bizIds) {
        Map<String, List<Map<String, String>>> resultMap = new LinkedHashMap<>();
        // No index yet means no records, and the index is not created just for a read.
        IndexWriter writer = WRITERS.get(entityName);
        if (writer == null) {
            return resultMap;
        }

        List<BytesRef> terms = new ArrayList<>(bizIds.size());
        for (String bizId : bizIds) {
            terms.add(new BytesRef(bizId));
        }

        // A reader opened on the directory sees only the last commit; it is closed by
        // try-with-resources after each call.
        try (DirectoryReader reader = DirectoryReader.open(writer.getDirectory())) {
            IndexSearcher searcher = new IndexSearcher(reader);
            // maxDoc as the hit limit returns every matching record; Math.max guards the empty
            // index, where maxDoc is 0 and Lucene rejects a limit below 1.
            TopDocs topDocs = searcher.search(new TermInSetQuery(FIELD_BIZ_ID, terms), Math.max(1, reader.maxDoc()));
            StoredFields storedFields = searcher.storedFields();
            for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
                Document doc = storedFields.document(scoreDoc.doc);
                Map<String, String> record = new HashMap<>(4);
                record.put(FIELD_BIZ_ID, doc.get(FIELD_BIZ_ID));
                record.put(FIELD_GROUP_KEY, doc.get(FIELD_GROUP_KEY));
                record.put(FIELD_TEXT, doc.get(FIELD_TEXT));
                record.put(FIELD_VECTOR_ID, doc.get(FIELD_VECTOR_ID));
                // Records are grouped by their stored bizId, so ids with no records get no key at
                // all.
                resultMap.computeIfAbsent(doc.get(FIELD_BIZ_ID), key -> new ArrayList<>()).add(record);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return resultMap;
    }

    /**
     * 删除业务ID的全部流水记录
     */
    public static void deleteFlowRecordsByBizId(String entityName, String bizId) {
        IndexWriter writer = WRITERS.get(entityName);
        if (writer == null) {
            return;
        }
        try {
            // Deletes every record whose bizId term matches exactly, then commits so later reads
            // no longer see them.
            writer.deleteDocuments(new Term(FIELD_BIZ_ID, bizId));
            writer.commit();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 按文本相关度检索流水记录
     *
     * @return 匹配结果（id 为向量ID，score 为 Lucene 得分），按得分从高到低
     */
    public static List<MatchResult> search(String entityName, String query, int maxResults) {
        List<MatchResult> results = new ArrayList<>();
        IndexWriter writer = WRITERS.get(entityName);
        // No index or a null query yields an empty list.
        if (writer == null || query == null) {
            return results;
        }
        // 查询文本分词后无有效词时为 null
        Query textQuery = new QueryBuilder(ANALYZER).createBooleanQuery(FIELD_TEXT, query);
        if (textQuery == null) {
            return results;
        }

        try (DirectoryReader reader = DirectoryReader.open(writer.getDirectory())) {
            IndexSearcher searcher = new IndexSearcher(reader);
            // maxResults must be at least 1, or Lucene rejects the search.
            TopDocs topDocs = searcher.search(textQuery, maxResults);
            StoredFields storedFields = searcher.storedFields();
            for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
                Document doc = storedFields.document(scoreDoc.doc);
                Map<String, Object> metadata = new HashMap<>(4);
                metadata.put(FIELD_BIZ_ID, doc.get(FIELD_BIZ_ID));
                metadata.put(FIELD_GROUP_KEY, doc.get(FIELD_GROUP_KEY));
                // The score is a Lucene relevance score with no fixed upper bound, so it is not
                // comparable to embedding similarity; the id is the stored vector id, which may be
                // an empty string.
                results.add(new MatchResult(doc.get(FIELD_VECTOR_ID), scoreDoc.score, doc.get(FIELD_TEXT),
                        Metadata.from(metadata)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return results;
    }

    /**
     * 获取实体的索引写入器，不存在时创建空索引
     */
    private static IndexWriter getOrCreateWriter(String entityName) {
        // computeIfAbsent makes sure one writer per entity is created even under concurrent first
        // saves.
        return WRITERS.computeIfAbsent(entityName, key -> {
            try {
                IndexWriter writer = new IndexWriter(new ByteBuffersDirectory(), new IndexWriterConfig(ANALYZER));
                // 提交一次，使空索引可被读取
                writer.commit();
                return writer;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
