package kd.bd.sbd.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 向量检索服务
 */
public interface IVectorSearchService {

    /** 检索向量数据 */
    List<Map<String, Object>> getVectors(Map<String, Object> parameter);

    /** 根据向量相似度查询业务数据 */
    List<Map<String, Object>> getDatasByVector(Map<String, Object> parameter);

    /** 检索客户 */
    List<Map<String, Object>> searchCustomer(Map<String, Object> parameter);

    /** 检索客户（ES） */
    List<Map<String, Object>> searchCustomerByES(Map<String, Object> parameter);

    /** 检索物料销售信息 */
    Map<String, List<Map<String, Object>>> searchMaterialSalInfo(Map<String, Object> parameter);

    /** 检索物料销售信息（ES） */
    Map<String, List<Map<String, Object>>> searchMaterialSalInfoByES(Map<String, Object> parameter);
}
