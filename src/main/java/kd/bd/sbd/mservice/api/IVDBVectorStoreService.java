package kd.bd.sbd.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * VDB向量存储服务
 */
public interface IVDBVectorStoreService {

    /** 新增单条向量数据 */
    String add(Map<String, Object> parameter);

    /** 批量新增向量数据 */
    List<String> addAll(Map<String, Object> parameter);

    /** 向量相似度检索 */
    List<Map<String, Object>> search(Map<String, Object> parameter);

    /** 按 id 删除向量数据 */
    void removeByIds(Map<String, Object> parameter);
}
