/*
 * Creates batch task schemes for vector initialisation as an eventual-consistency step. execute
 * checks that the parameter is a CommonParam carrying a non-empty taskSchemeParams list. For each
 * entry it fills in batch size and concurrency defaults and calls doCreateTaskLogScheme. That
 * method builds a scheme number from the entity number and skips creation when a scheme with that
 * number already exists. Otherwise it saves a new msbd_tasklogscheme record with fixed task
 * classes, retry settings and two key/param entries. A response with success true is returned only
 * after every entry has been handled.
 */
package kd.bd.sbd.mservice.vdb;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 向量化分批任务方案EC服务
 * <p>
 * 按参数批量创建分批任务方案，已存在的方案跳过。
 * </p>
 */
public class VectorCreateTaskLogSchemeECService extends EventualConsistencyService {

    private static final Log logger = LogFactory.getLog(VectorCreateTaskLogSchemeECService.class);

    private static final String MSBD_TASKLOGSCHEME = "msbd_tasklogscheme";
    private static final String MSBD_TASKLOGSCHEME_ENTRY = "entryentity";
    private static final String SCHEME_NUMBER_PREFIX = "vec_init_";

    @Override
    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        CommonDtxResponse result = new CommonDtxResponse();
        
        if (!(param instanceof CommonParam)) {
            throw new KDBizException("invalid parameter type, expected CommonParam");
        }
        
        CommonParam commonParam = (CommonParam) param;
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> taskSchemeParams = (List<Map<String, Object>>) commonParam.get("taskSchemeParams");
        
        // An empty or missing list is treated as a failure and thrown, rather than returned as an
        // unsuccessful response.
        if (taskSchemeParams == null || taskSchemeParams.isEmpty()) {
            throw new KDBizException("taskSchemeParams is empty");
        }
        
        logger.info("批量创建分批任务方案EC服务开始, 数量={}", taskSchemeParams.size());
        
        for (Map<String, Object> schemeParam : taskSchemeParams) {
            String entityNumber = (String) schemeParam.get("entityNumber");
            String entityNameDisplay = (String) schemeParam.get("entityNameDisplay");
            // Missing values default to 500 records per batch and a concurrency of 1. Numeric
            // values of any Number type are truncated with intValue.
            int batchSize = schemeParam.get("batchSize") != null 
                    ? ((Number) schemeParam.get("batchSize")).intValue() : 500;
            int concurrency = schemeParam.get("concurrency") != null 
                    ? ((Number) schemeParam.get("concurrency")).intValue() : 1;
            
            // Entries are processed one by one, and an exception from any of them leaves the loop
            // and propagates out of execute.
            doCreateTaskLogScheme(entityNumber, entityNameDisplay, batchSize, concurrency);
        }
        
        result.put("success", true);
        logger.info("批量创建分批任务方案EC服务完成, 共{}个", taskSchemeParams.size());
        
        return result;
    }

    private void doCreateTaskLogScheme(String entityNumber, String entityNameDisplay, int batchSize, int concurrency) {
        // The scheme number doubles as the duplicate key; for example, entity number abc gives
        // scheme number vec_init_abc.
        String schemeNumber = SCHEME_NUMBER_PREFIX + entityNumber;
        
        DynamicObject existingScheme = BusinessDataServiceHelper.loadSingleFromCache(
                MSBD_TASKLOGSCHEME, "id", new QFilter("number", "=", schemeNumber).toArray());
        
        // An existing scheme is left untouched, so a different batch size or concurrency in the
        // parameter does not update it.
        if (existingScheme != null) {
            logger.info("分批任务方案已存在, number={}, 跳过创建", schemeNumber);
            return;
        }
        
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject(MSBD_TASKLOGSCHEME);
        scheme.set("number", schemeNumber);
        scheme.set("name", String.format(ResManager.loadKDString(
                "向量化初始化_%s", "VectorCreateTaskLogSchemeECService_0", "bd-sbd-mservice"), entityNameDisplay));
        scheme.set("status", "C");
        scheme.set("enable", "1");
        scheme.set("taskexec", "kd.mpscmm.msbd.mservice.vector.VectorInitMainTask");
        scheme.set("subtaskexec", "kd.mpscmm.msbd.mservice.vector.VectorInitSubTask");
        // Concurrency sets the scheme's parallel limit. Batch size is not a header field; it is
        // stored in the entry rows below.
        scheme.set("maxparallel", concurrency);
        scheme.set("retrywhenfail", false);
        scheme.set("retryinterval", 60);
        scheme.set("retrytime", 3);
        scheme.set("runbyorder", false);
        
        // The entry rows act as key/param pairs: one names the entity to process and one holds the
        // batch size as text, so 500 becomes the string "500".
        DynamicObjectCollection entryCollection = scheme.getDynamicObjectCollection(MSBD_TASKLOGSCHEME_ENTRY);
        
        DynamicObject entityEntry = entryCollection.addNew();
        entityEntry.set("key", "entityName");
        entityEntry.set("param", entityNumber);
        
        DynamicObject batchEntry = entryCollection.addNew();
        batchEntry.set("key", "batch_size");
        batchEntry.set("param", String.valueOf(batchSize));
        
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        
        logger.info("向量化分批任务方案已创建, number={}, entity={}, batch_size={}, concurrency={}", 
                schemeNumber, entityNumber, batchSize, concurrency);
    }
}
