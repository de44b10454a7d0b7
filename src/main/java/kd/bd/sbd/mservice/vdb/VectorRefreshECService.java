/*
 * Eventual-consistency step that takes an entity name and a list of business ids from a
 * CommonParam and hands them to VectorFlowServiceHelper.refreshVector to refresh their vectors.
 */
package kd.bd.sbd.mservice.vdb;

import java.util.List;

import kd.bd.sbd.vector.helper.VectorFlowServiceHelper;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 向量数据刷新最终一致性服务
 */
public class VectorRefreshECService extends EventualConsistencyService {

    private static final Log logger = LogFactory.getLog(VectorRefreshECService.class);

    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        CommonDtxResponse result = new CommonDtxResponse();

        // A wrong parameter type throws, while an empty entity name or id list returns a failure
        // response without throwing.
        if (!(param instanceof CommonParam)) {
            throw new KDBizException("invalid parameter type, expected CommonParam");
        }

        CommonParam commonParam = (CommonParam) param;
        String entityName = (String) commonParam.get("entityName");
        @SuppressWarnings("unchecked")
        List<String> bizIds = (List<String>) commonParam.get("bizIds");

        if (entityName == null || entityName.isEmpty() || bizIds == null || bizIds.isEmpty()) {
            result.put("success", false);
            result.put("message", "entityName or bizIds is empty");
            return result;
        }

        logger.info("向量刷新EC服务开始, entityName={}, bizIds数量={}", entityName, bizIds.size());

        try {
            VectorFlowServiceHelper.refreshVector(entityName, bizIds);
            result.put("success", true);
            logger.info("向量刷新EC服务完成, entityName={}", entityName);
        } catch (Exception e) {
            logger.error("向量刷新EC服务异常, entityName={}", entityName, e);
            result.put("success", false);
            result.put("message", e.getMessage());
            // The failure fields are set on result, but the rethrow means the caller receives the
            // exception, not this response.
            throw e;
        }

        return result;
    }
}
