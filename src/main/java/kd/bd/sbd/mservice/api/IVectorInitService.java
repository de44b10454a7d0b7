package kd.bd.sbd.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 向量化配置-全量初始化服务
 */
public interface IVectorInitService {

    /** 拆分主任务，返回子任务参数 */
    List<Map<String, Object>> partitionParams(Map<String, Object> parameter) throws Exception;

    /** 执行子任务 */
    void executeSubTask(Map<String, Object> parameter) throws Exception;
}
