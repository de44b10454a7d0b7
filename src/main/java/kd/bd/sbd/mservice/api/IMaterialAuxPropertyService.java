package kd.bd.sbd.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 物料辅助属性服务
 */
public interface IMaterialAuxPropertyService {

    /** 按物料查询辅助属性 */
    List<Map<String, Object>> getAuxPropertyByMaterialId(Long materialId);

    /** 按物料和辅助属性查询辅助属性值 */
    List<Map<String, Object>> getAuxptyValueByAuxId(Long materialId, Long auxId);

    /** 按单据辅助属性 id 批量查询辅助属性值 */
    Map<Long, List<Map<String, Object>>> getAuxPtyByBillAuxId(List<Long> billAuxIdList);

    /** 按实体类型和参数查询辅助属性数据 id */
    Long getAuxPtyDataId(String entityType, Map<String, Object> params);
}
