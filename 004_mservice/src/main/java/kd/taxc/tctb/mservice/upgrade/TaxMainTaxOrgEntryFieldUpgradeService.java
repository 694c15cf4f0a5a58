/*
 * Backfills the tax organization entry id on tax main rows that have none (0 or null). The tax
 * mains come from the taxc route and the tax organization entries from the sys route. The two sets
 * are therefore joined in memory on organization and taxation system rather than in SQL. The
 * matched (entry id, tax main id) pairs are written back in batches of 1000, and the hook runs
 * before the upgrade SQL scripts.
 */
package kd.taxc.tctb.mservice.upgrade;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 根据税务组织分录回写纳税主体的税务组织分录id
 */
public class TaxMainTaxOrgEntryFieldUpgradeService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(TaxMainTaxOrgEntryFieldUpgradeService.class);
    private UpgradeResult result = new UpgradeResult();
    private boolean success = true;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        result.setLog(doUpgrade());
        result.setSuccess(success);
        return result;
    }

    protected String doUpgrade() {
        try {
            logger.info("纳税主体税务组织分录字段 数据升级，开始执行");
            long start = System.currentTimeMillis();

            List<Object[]> paramList = new ArrayList<>(100);
            // Declared outside the try so the finally block can close whichever sets were opened,
            // even when a later query fails.
            DataSet taxMainDataSet = null;
            DataSet taxOrgDataSet = null;
            DataSet dataSet = null;
            try{
                //需要更新的纳税主体集合
                String taxMainDataSelectSql = "select fid as id,ftaxorg as taxorgid,ftaxationsys as taxationsysid from t_tctb_tax_main where ftaxorgentryid = 0 or ftaxorgentryid is null";
                taxMainDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("taxc"),taxMainDataSelectSql);
                String taxOrgSelectSql = "select t1.forgid as orgid,t2.fentryid as entryid,t2.ftaxationsys as taxationsys "
                        + " from t_bastax_taxorg t1 "
                        + " inner join t_bastax_taxorg_entity t2 on t1.fid = t2.fid";
                taxOrgDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"),taxOrgSelectSql);

                //按税务组织和税制关联出税务组织分录id
                dataSet = taxMainDataSet.join(taxOrgDataSet)
                        .on("taxorgid","orgid")
                        .on("taxationsysid","taxationsys")
                        .select(new String[]{"id","entryid"})
                        .finish();

                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Object[] param = new Object[2];
                    // Parameter order follows the UPDATE below: the entry id fills SET and the tax
                    // main id fills WHERE.
                    param[0] = row.getLong("entryid");
                    param[1] = row.getLong("id");
                    paramList.add(param);
                }
            } finally {
                // The joined set is closed first, then its two source sets.
                if (dataSet != null) {
                    dataSet.close();
                }
                if (taxMainDataSet != null) {
                    taxMainDataSet.close();
                }
                if (taxOrgDataSet != null) {
                    taxOrgDataSet.close();
                }
            }

            if (paramList.size() > 0) {
                // The WHERE clause repeats the 0-or-null test, so a row that already has an entry
                // id at write time is left as it is. If one tax main matched several entries, the
                // first batch row to write a non-zero id wins.
                String updateSql = "UPDATE t_tctb_tax_main SET ftaxorgentryid = ? WHERE fid = ? and ( ftaxorgentryid = 0 or ftaxorgentryid is null )";
                // Example: 2300 pairs give sublists of 1000, 1000 and 300, each sent as one batch.
                List<List<Object[]>> partList = Lists.partition(paramList, 1000);
                partList.forEach(v -> DB.executeBatch(DBRoute.of("taxc"), updateSql, v));
            }

            logger.info("纳税主体税务组织分录字段，总体耗时：" + (System.currentTimeMillis() - start));
            return ResManager.loadKDString("升级成功", "ProvisionRuleSharePlanUpgradeMServiceImpl_4",
                    "taxc-tctb-mservice", new Object[0]);
        } catch (Throwable e) {
            logger.error("纳税主体税务组织分录字段，异常报错" + e.getMessage());
            throw e;
        }
    }
}
