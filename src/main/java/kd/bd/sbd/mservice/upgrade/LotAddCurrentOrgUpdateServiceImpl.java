/*
 * Upgrade step that sets each lot's current organization to the source business organization of
 * its highest-id move track record with direction 'A'. It queries that track id per lot on the sys
 * route and left-joins it to the same table to fetch each track's source org. It then builds one
 * (org, lot) parameter pair per lot and runs a single batch update in a new transaction. Success
 * is reported only after the update block ends without an exception; an exception is rethrown
 * after marking rollback.
 */
package kd.bd.sbd.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class LotAddCurrentOrgUpdateServiceImpl implements IUpgradeService{

    private static final Log logger = LogFactory.getLog(LotAddCurrentOrgUpdateServiceImpl.class);
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        String sql ="update t_bd_lot set fcurrentorgid = ? where fid = ?" ;
        logger.info("开始查询并组织需要更新的批号以及更新当前组织的值");
        List<Object[]> params = new ArrayList<>();
        String querySql = "select  max(fid) as trackid ,flotid as lotid from t_bd_lotmovetrack where fmovedirect = 'A' group by flotid ";
        DBRoute dbRoute = new DBRoute("sys");
        try(DataSet dataset = DB.queryDataSet(this.getClass().getName(),dbRoute,querySql)){
            RowMeta rowMeta = dataset.getRowMeta();
            Field field = rowMeta.getField("trackid");
            // The max() column is retyped to long so its type agrees with the plain fid column
            // used as the join key.
            field.setDataType(DataType.LongType);
            String querySql2 = "select  fid as id ,fsrcbizorgid as srcbizorg from t_bd_lotmovetrack where fmovedirect = 'A' ";
            try (DataSet trackOrgDataSet = DB.queryDataSet(this.getClass().getName(), dbRoute, querySql2);
                 DataSet joinedDataSet = dataset.leftJoin(trackOrgDataSet).on("trackid", "id").select(new String[]{"lotid", "srcbizorg"}).finish()) {
                while(joinedDataSet.hasNext()){
                    Row row = joinedDataSet.next();
                    Object[] param = new Object[2];
                    // Order matches the update's placeholders: first the new fcurrentorgid, then
                    // the lot's fid.
                    param[0] = row.getLong("srcbizorg");
                    param[1] = row.getLong("lotid");
                    params.add(param);
                }
            }
        }

        logger.info("完成查询并组织需要更新的批号以及更新当前组织的值");
        // 批量更新当前组织
        logger.info("批量数据更新开始");
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                logger.info("开始执行更新，执行sql为：[" + sql +"]");
                // With no qualifying lots the batch is skipped, but success is still reported.
                if (!params.isEmpty()) {
                    DB.executeBatch(new DBRoute("sys"), sql, params);
                }
                logger.info("更新执行完成。");
            } catch (Throwable e) {
                // A failed update is rolled back when the handle closes.
                txHandle.markRollback();
                throw e;
            }
        }
        upgradeResult.setSuccess(true);
        // 本次升级成功的日志信息
        upgradeResult.setLog("data update successfully.");
        return upgradeResult;
    }
}
