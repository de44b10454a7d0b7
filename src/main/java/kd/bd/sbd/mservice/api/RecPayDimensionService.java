package kd.bd.sbd.mservice.api;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 收付款维度服务
 */
public interface RecPayDimensionService {

    /** 获取收款账户维度字段（分录标识→字段路径） */
    Map<String, LinkedHashSet<String>> getRecPayDimensionFields(String entityNumber, Long recPayDimensionId);

    /** 批量获取收款账户维度字段 */
    Map<Long, Map<String, LinkedHashSet<String>>> batchGetRecPayDimensionFields(String entityNumber,
                                                                               Collection<Long> recPayDimensionIds);

    /** 获取收款账户维度字段映射元数据（成员编号→字段路径） */
    Map<String, Object> getDimFieldMapping(String entityNumber, Long recPayDimensionId);

    /** 批量获取收款账户维度字段映射元数据（成员编号→字段路径） */
    Map<Long, Map<String, Object>> batchGetDimFieldMappings(String entityNumber, Collection<Long> recPayDimensionIds);

    /** 将核心单据分录的维度字段值传递给目标单据 */
    Map<Long, RecPayDimTransferResult> transferRecPayDimension(String targetEntity,
                                                               String coreEntity,
                                                               Map<Long, Set<Long>> coreBillEntryIdsMap);

    /** 维度传递，结果以 JSON 返回 */
    String transferRecPayDimensionAsJson(String targetEntity,
                                         String coreEntity,
                                         Map<Long, Set<Long>> coreBillEntryIdsMap);
}
