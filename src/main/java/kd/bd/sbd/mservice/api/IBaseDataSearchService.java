package kd.bd.sbd.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 基础资料查询服务
 */
public interface IBaseDataSearchService {

    /** 查询客户物料对应关系 */
    List<Map<String, Object>> searchCustomerMaterial(Map<String, Object> parameter);
}
