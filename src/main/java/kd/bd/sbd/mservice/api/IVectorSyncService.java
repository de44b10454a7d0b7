package kd.bd.sbd.mservice.api;

import java.util.Map;

/**
 * 向量同步服务
 */
public interface IVectorSyncService {

    /** 按 id 刷新向量数据 */
    Map<String, Object> refreshByIds(Map<String, Object> parameter);

    /** 按 id 删除向量数据 */
    Map<String, Object> deleteByIds(Map<String, Object> parameter);
}
