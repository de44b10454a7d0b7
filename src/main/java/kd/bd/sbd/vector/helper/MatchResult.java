/*
 * Holds one search hit from either VDBVectorStoreHelper or VectorFlowEsHelper; the id is the
 * embedding id or stored vectorId, the score is cosine-style similarity or a Lucene relevance
 * score, and the metadata carries bizId for grouping.
 */
package kd.bd.sbd.vector.helper;

import dev.langchain4j.data.document.Metadata;

/**
 * 向量检索匹配结果。
 */
public class MatchResult {

    /** 向量ID */
    private final String id;

    /** 相似度得分 */
    private final double score;

    /** 向量文本 */
    private final String text;

    /** 元数据 */
    private final Metadata metadata;

    public MatchResult(String id, double score, String text, Metadata metadata) {
        this.id = id;
        this.score = score;
        this.text = text;
        this.metadata = metadata;
    }

    public String getId() {
        return id;
    }

    public double getScore() {
        return score;
    }

    public String getText() {
        return text;
    }

    public Metadata getMetadata() {
        return metadata;
    }
}
