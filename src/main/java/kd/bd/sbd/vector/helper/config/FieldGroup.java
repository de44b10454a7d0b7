/*
 * Pairs a group key with the fields whose values make up one vector text; VectorEntityConfig
 * builds one per fgentry row.
 */
package kd.bd.sbd.vector.helper.config;

import java.util.List;

/**
 * 向量化字段组：同一字段组的字段值拼接为一条向量文本。
 */
public class FieldGroup {

    /** 字段组标识 */
    private final String groupKey;

    /** 字段列表 */
    private final List<String> fields;

    public FieldGroup(String groupKey, List<String> fields) {
        this.groupKey = groupKey;
        this.fields = fields;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public List<String> getFields() {
        return fields;
    }
}
