/*
 * For each entity name in the parameter, replaces that entity's VectorUpdate op business rule with
 * the operation keys from its vector config, add operations first and then delete operations. The
 * old rule is deleted before the new one is saved, so running the step again gives the same
 * result.
 */
package kd.bd.sbd.mservice.vdb;

import java.util.ArrayList;
import java.util.List;

import kd.bd.sbd.vector.helper.config.VectorEntityConfig;
import kd.bos.entity.OpBizRuleSetWriter;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 动态设置向量业务操作的最终一致性服务
 * <p>根据向量配置中的操作列表，在OpBizRuleSet中登记实体的向量业务规则。</p>
 */
public class VectorRegisterOpBizRuleECService extends EventualConsistencyService {

    private static final Log logger = LogFactory.getLog(VectorRegisterOpBizRuleECService.class);

    /** 业务规则类型常量 */
    private static final String RULE_TYPE_VECTOR_UPDATE = "VectorUpdate";

    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        CommonDtxResponse result = new CommonDtxResponse();

        if (!(param instanceof CommonParam)) {
            throw new KDBizException("invalid parameter type, expected CommonParam");
        }

        CommonParam commonParam = (CommonParam) param;
        @SuppressWarnings("unchecked")
        List<String> entityNames = (List<String>) commonParam.get("entityNames");

        // An empty list throws, unlike the refresh service, which returns a failure response.
        if (entityNames == null || entityNames.isEmpty()) {
            throw new KDBizException("entityNames is empty");
        }

        logger.info("批量注册向量操作业务规则EC服务开始, entityNames={}", entityNames);

        for (String entityName : entityNames) {
            // 先删除旧的VectorUpdate业务规则（幂等）
            OpBizRuleSetWriter.deleteOpBizRuleSet(entityName, RULE_TYPE_VECTOR_UPDATE);

            // 从向量配置中动态获取操作列表（新增与删除操作列表合并）
            List<String> operationKeys = getOperationKeysFromConfig(entityName);
            if (operationKeys.isEmpty()) {
                logger.warn("向量配置无有效操作, 跳过注册, entityName={}", entityName);
                continue;
            }

            // 注册新的VectorUpdate业务规则
            OpBizRuleSetWriter.saveOpBizRuleSet(entityName, RULE_TYPE_VECTOR_UPDATE, operationKeys);

            logger.info("注册向量操作业务规则成功, entityName={}, operations={}", entityName, operationKeys);
        }

        result.put("success", true);
        // The count is the size of the input list and includes entities that were skipped.
        logger.info("批量注册向量操作业务规则EC服务完成, 共{}个", entityNames.size());

        return result;
    }

    /**
     * 从 VectorEntityConfig 获取需要注册的操作列表
     * <p>依次合并 addOperationList 与 deleteOperationList</p>
     */
    private List<String> getOperationKeysFromConfig(String entityName) {
        VectorEntityConfig config = VectorEntityConfig.build(entityName);
        // A missing config yields an empty list, which execute treats as nothing to register.
        if (config == null) {
            return new ArrayList<>();
        }
        List<String> operations = new ArrayList<>(8);
        // Duplicate keys across the two lists are kept as they are.
        operations.addAll(config.getAddOperationList());
        operations.addAll(config.getDeleteOperationList());
        return operations;
    }
}
