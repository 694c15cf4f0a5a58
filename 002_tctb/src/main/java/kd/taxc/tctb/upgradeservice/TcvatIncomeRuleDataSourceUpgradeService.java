/*
 * Upgrade hook that runs after the upgrade SQL and migrates primary-key rule rows in the taxc
 * database. Rows of selected data sources that point at one base-data id are re-pointed to a
 * second id. A companion row carrying a third id is then inserted for each same fid. The work runs
 * only when both tables exist, and it is skipped once any row already carries the inserted id.
 * Failures are logged and reported through the result rather than thrown.
 */
package kd.taxc.tctb.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.common.util.DBUtils;

public class TcvatIncomeRuleDataSourceUpgradeService implements IUpgradeService {
    private static final Log LOGGER = LogFactory.getLog(TcvatIncomeRuleDataSourceUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        try {
            // Both tables must exist on the taxc route; otherwise the upgrade reports success
            // without changes.
            if (DB.exitsTable(DBRoute.of("taxc"), "t_tctb_datasource_pkrules") &&
                    DB.exitsTable(DBRoute.of("taxc"), "t_tctb_datasource")) {
                updateDataSource();
            }
        } catch (Throwable t) {
            // Catching Throwable turns any failure, including errors, into an unsuccessful result
            // instead of aborting the upgrade run.
            LOGGER.error("DATA UPGRADE FAILURE!!!!", t);
            success = false;
        }
        result.setLog(LOGGER.toString());
        result.setSuccess(success);
        result.setEl("");
        return result;
    }



    private void updateDataSource() {

        // 已升级过则跳过
        String existsQuery = "select fpkid from t_tctb_datasource_pkrules where fbasedataid = 1916782912498648064;";
        // The id inserted below serves as a marker, so a rerun after a full migration returns here
        // without duplicating rows.
        DataSet existDataSet = DB.queryDataSet("TcvatIncomeRuleDataSourceUpgradeService",DBRoute.of("taxc"),existsQuery);
        if(!existDataSet.isEmpty()){
            return;
        }

        // Picks rules still pointing at the old base-data id, for data sources in one group,
        // excluding four listed data sources.
        String queryUpdateData = "select fpkid, fid, fbasedataid from t_tctb_datasource_pkrules where fid in (select fid from t_tctb_datasource where fid not in (1163062995127970816,1835580761286481920,1543335746595744768,1916656681010699264) and fgroupid = 978216567512983552) and fbasedataid = 1043426415279747072;";

        DataSet datasourcePkrulesDataSet = DB.queryDataSet("TcvatIncomeRuleDataSourceUpgradeService",DBRoute.of("taxc"),queryUpdateData);
        if(datasourcePkrulesDataSet.isEmpty()){
            return;
        }

        // Counting is done on a copy so the original DataSet can still be iterated in the loop
        // below.
        int dataCount = datasourcePkrulesDataSet.copy().count("FPKID", false);
        // One new primary key is generated per selected row, so pkidArray has exactly as many
        // entries as the loop consumes.
        long[] pkidArray = DB.genLongIds("t_tctb_datasource_pkrules", dataCount);

        List<Object[]> insertParam = new ArrayList<>(dataCount);
        List<Object[]> updateParam = new ArrayList<>(dataCount);
        int i = 0;
        while (datasourcePkrulesDataSet.hasNext()) {
            Row row = datasourcePkrulesDataSet.next();

            // Parameter order matches the update's placeholders: the new base-data id first, then
            // the row's fpkid.
            updateParam.add(new Object[]{1916782639197675520L,row.getLong("FPKID")});
            // The new row reuses the source row's fid with the third id; i advances once per row
            // to take the next generated key.
            insertParam.add(new Object[]{pkidArray[i++],row.getLong("FID"),1916782912498648064L});
        }

        // 批量更新
        String updateSql = "update t_tctb_datasource_pkrules set fbasedataid = ? where fpkid = ?;";
        // The update runs before the insert; both are batched with one parameter array per row.
        DBUtils.executeBatch(updateSql,updateParam);
        // 批量插入
        String insertSql = "insert into t_tctb_datasource_pkrules (fpkid, fid, fbasedataid) values (?,?,?);";
        DBUtils.executeBatch(insertSql,insertParam);

    }

}
