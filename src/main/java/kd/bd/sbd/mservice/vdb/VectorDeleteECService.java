/*
 * Deletes the vector data of given business records as an eventual-consistency step, reading
 * entityName and a bizIds list from a CommonParam and passing them to
 * VectorFlowServiceHelper.deleteVectorOnDelete.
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
 * 向量化删除EC服务
 * <p>
 * 按实体名和业务ID删除对应的向量数据。
 * </p>
 */
public class VectorDeleteECService extends EventualConsistencyService {

    private static final Log logger = LogFactory.getLog(VectorDeleteECService.class);

    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        CommonDtxResponse result = new CommonDtxResponse();
        
        if (!(param instanceof CommonParam)) {
            throw new KDBizException("invalid parameter type, expected CommonParam");
        }
        
        CommonParam commonParam = (CommonParam) param;
        String entityName = (String) commonParam.get("entityName");
        @SuppressWarnings("unchecked")
        List<String> bizIds = (List<String>) commonParam.get("bizIds");
        
        // Missing input does not throw. It returns a response with success false and a message, so
        // the step ends without deleting anything.
        if (entityName == null || entityName.isEmpty() || bizIds == null || bizIds.isEmpty()) {
            result.put("success", false);
            result.put("message", "entityName or bizIds is empty");
            return result;
        }
        
        logger.info("向量删除EC服务开始, entityName={}, bizIds数量={}", entityName, bizIds.size());
        
        try {
            VectorFlowServiceHelper.deleteVectorOnDelete(entityName, bizIds);
            result.put("success", true);
            logger.info("向量删除EC服务完成, entityName={}", entityName);
        } catch (Exception e) {
            logger.error("向量删除EC服务异常, entityName={}", entityName, e);
            result.put("success", false);
            result.put("message", e.getMessage());
            // The exception is rethrown after the response is filled, so that response object is
            // never returned to the caller; the thrown exception is what reports the failure.
            throw e;
        }
        
        return result;
    }
}
