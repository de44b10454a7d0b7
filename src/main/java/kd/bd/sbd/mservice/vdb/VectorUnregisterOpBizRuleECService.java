/*
 * Eventual-consistency step that takes a CommonParam holding "entityNames" and deletes the
 * "VectorUpdate" operation business rule set from each listed entity through OpBizRuleSetWriter.
 * It then returns a response with success set to true. A wrong parameter type or an empty list
 * throws KDBizException before any rule is removed.
 */
package kd.bd.sbd.mservice.vdb;

import java.util.List;

import kd.bos.entity.OpBizRuleSetWriter;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 最终一致服务 - 注销向量化操作业务规则
 *
 * <ul>
 *     <li>接收需要注销规则的 EntityName 列表</li>
 *     <li>对每个 EntityName 删除其上的向量化操作业务规则</li>
 * </ul>
 */
public class VectorUnregisterOpBizRuleECService extends EventualConsistencyService {

    private static final Log logger = LogFactory.getLog(VectorUnregisterOpBizRuleECService.class);

    private static final String RULE_TYPE_VECTOR_UPDATE = "VectorUpdate";

    @Override
    @SuppressWarnings("unchecked")
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        CommonDtxResponse result = new CommonDtxResponse();

        // 1. 校验参数
        if (!(param instanceof CommonParam)) {
            // Any other parameter type is rejected at once.
            throw new KDBizException("invalid parameter type, expected CommonParam");
        }

        CommonParam commonParam = (CommonParam) param;
        List<String> entityNames = (List<String>) commonParam.get("entityNames");

        if (entityNames == null || entityNames.isEmpty()) {
            // A null or empty list counts as a bad request rather than a no-op.
            throw new KDBizException("entityNames is empty");
        }

        logger.info("批量注销向量操作业务规则EC服务开始, entityNames={}", entityNames);

        // 2. 循环注销每个EntityName的向量化业务规则
        for (String entityName : entityNames) {
            // 使用 OpBizRuleSetWriter.deleteOpBizRuleSet 删除 VectorUpdate 类型的操作业务规则
            OpBizRuleSetWriter.deleteOpBizRuleSet(entityName, RULE_TYPE_VECTOR_UPDATE);
            logger.info("注销向量操作业务规则成功, entityName={}", entityName);
        }

        result.put("success", true);
        logger.info("批量注销向量操作业务规则EC服务完成, 共{}个", entityNames.size());

        return result;
    }
}
