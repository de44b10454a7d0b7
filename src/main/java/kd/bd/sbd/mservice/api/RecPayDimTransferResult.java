/*
 * Carries the outcome of passing dimension field values from one core bill to a target bill. A
 * result starts unsuccessful: the constructor leaves success false, so a caller must call
 * setSuccess(true) on success, while fail sets a message. Values go in through putEntryField and
 * come out through getEntryFieldValues as a three-level map keyed by target entry, core entry id
 * and target field.
 */
package kd.bd.sbd.mservice.api;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 收付款维度传递结果
 */
public class RecPayDimTransferResult implements Serializable {

    /**
     * Serializable, so every field value, including the Objects in entryFieldValues, must itself
     * be serializable for the whole result to serialize.
     */
    private static final long serialVersionUID = 1L;

    /** 核心单据 id */
    private Long coreBillId;

    /** 是否成功 */
    private boolean success;

    /** 失败信息 */
    private String message;

    /** 收款账户维度 id */
    private Long recPayDimensionId;

    /** 目标分录维度字段标识 */
    private Set<String> dimFieldKeys;

    /** 目标分录标识 → 核心分录 id → 目标字段标识 → 值 */
    private Map<String, Map<Long, Map<String, Object>>> entryFieldValues = new LinkedHashMap<>();

    public RecPayDimTransferResult(Long coreBillId) {
        this.coreBillId = coreBillId;
    }

    /** 构造失败结果 */
    public static RecPayDimTransferResult fail(Long billId, String message) {
        // Only this factory sets message; a result built with the constructor keeps a null
        // message.
        RecPayDimTransferResult result = new RecPayDimTransferResult(billId);
        result.success = false;
        result.message = message;
        return result;
    }

    /** 写入一个目标分录字段值 */
    public void putEntryField(String targetEntryKey, Long coreEntryId, String targetFieldKey, Object value) {
        // Creates missing levels on demand, so ("entry", 5L, "f", v) on an empty result yields
        // {entry={5={f=v}}}; a second put with the same three keys overwrites the value, and
        // LinkedHashMap keeps first-insertion order at every level.
        entryFieldValues.computeIfAbsent(targetEntryKey, k -> new LinkedHashMap<>())
                .computeIfAbsent(coreEntryId, k -> new LinkedHashMap<>())
                .put(targetFieldKey, value);
    }

    public Long getCoreBillId() {
        return coreBillId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public Long getRecPayDimensionId() {
        return recPayDimensionId;
    }

    public void setRecPayDimensionId(Long recPayDimensionId) {
        this.recPayDimensionId = recPayDimensionId;
    }

    /**
     * Stays null until setDimFieldKeys is called; nothing in this class fills it.
     */
    public Set<String> getDimFieldKeys() {
        return dimFieldKeys;
    }

    public void setDimFieldKeys(Set<String> dimFieldKeys) {
        this.dimFieldKeys = dimFieldKeys;
    }

    /**
     * Returns the live map, so changes by the caller alter this result.
     */
    public Map<String, Map<Long, Map<String, Object>>> getEntryFieldValues() {
        return entryFieldValues;
    }
}
