/*
 * Moves three yes/no settings of tax subject main records with ftaxationsys = 1 into entries of
 * t_tctb_categoryinfo, one tax type per setting: cwbb, qhjt and zdsy. Each step selects only main
 * records that lack an entry of its type, so a rerun only fills gaps. Each step reserves one entry
 * id per row, builds parameter arrays in the column order of INSERT_CATEGORY_SQL and inserts them
 * in batches. doUpgrade runs the three steps in sequence and returns a fixed localized message.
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
 * 升级纳税主体信息财务报表报送字段移动到税种分录
 */
public class TaxInfo2CategoryEntryUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(TaxInfo2CategoryEntryUpgradeService.class);

    /**
     * The parameter arrays below must follow this column order: fid, fentryid, fseq, ftaxtype,
     * fenable, fdeclareperiod.
     */
    private static final String INSERT_CATEGORY_SQL = "insert into t_tctb_categoryinfo(fid,fentryid,fseq,ftaxtype,fenable,fdeclareperiod) values (?,?,?,?,?,?)";

    /**
     * Both are instance fields; success starts as true and nothing in this class sets it to false.
     */
    private UpgradeResult result = new UpgradeResult();
    private boolean success = true;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        result.setLog(doUpgrade());
        result.setSuccess(success);
        return result;
    }


    /**
     * An exception in any step propagates out, and the steps after it do not run.
     */
    protected String doUpgrade() {
        logger.info("升级纳税主体信息财务报表报送字段移动到税种分录，开始执行");
        long start = System.currentTimeMillis();
        upgradeCWBB();
        upgradeQHJT();
        upgradeZDSY();
        logger.info("升级纳税主体信息财务报表报送字段移动到税种分录，总体耗时：" + (System.currentTimeMillis() - start));
        return String.format(ResManager.loadKDString("升级成功。", "TaxInfo2CategoryEntryUpgradeService_0", "taxc-tctb-mservice", new Object[0]));
    }

    /**
     * 进行"是否报送财务报表"和"报送日期"的迁移
     */
    private void upgradeCWBB() {
        // The subquery skips main records that already have a cwbb entry.
        String queryTaxMainSQL = "select fid,ffinancialstatement,ffinancetaxperiod from t_tctb_tax_main where ftaxationsys=1 and fid not in (select fid from t_tctb_categoryinfo where ftaxtype = 'cwbb')";

        try (DataSet taxMainDataSet = DB.queryDataSet(TaxInfo2CategoryEntryUpgradeService.class.getName(), DBRoute.of("taxc"), queryTaxMainSQL)) {
            // Counting on a copy leaves the original DataSet unread for the loop below.
            int count = taxMainDataSet.copy().count("fid", true);
            if (count == 0) {
                return;
            }
            // One id is reserved per counted row; index walks this array in step with the rows.
            long[] entryIds = DB.genLongIds("t_tctb_categoryinfo", count);
            List<Object[]> paramList = new ArrayList<>(100);
            Row row = null;
            List<Object> param = null;
            int index = 0;
            while (taxMainDataSet.hasNext()) {
                row = taxMainDataSet.next();
                param = new ArrayList<>(10);
                boolean financialstatement = row.getBoolean("ffinancialstatement");
                // If the flag is set, the entry is enabled ("1") and ffinancetaxperiod is copied
                // as the declare period. Otherwise it is disabled ("0") with a single space as the
                // period. Both branches use sequence 11.
                if (financialstatement) {
                    param.add(row.getLong("fid"));
                    param.add(entryIds[index]);
                    param.add(11);
                    param.add("cwbb");
                    param.add("1");
                    param.add(row.getString("ffinancetaxperiod"));
                } else {
                    param.add(row.getLong("fid"));
                    param.add(entryIds[index]);
                    param.add(11);
                    param.add("cwbb");
                    param.add("0");
                    param.add(" ");
                }
                paramList.add(param.toArray());
                index++;
            }
            if (paramList.size() > 0) {
                // Splits the inserts into chunks of at most 5000 rows; for example, 12000 rows go
                // out as 5000, 5000 and 2000.
                List<List<Object[]>> partList = Lists.partition(paramList, 5000);
                for (List<Object[]> part : partList) {
                    DB.executeBatch(DBRoute.of("taxc"), INSERT_CATEGORY_SQL, part);
                }
            }
        }
    }

    /**
     * 进行“是否集团成员企业”的迁移
     */
    private void upgradeQHJT() {
        // Same flow as upgradeCWBB for fqhclique, with sequence 12.
        String queryTaxMainSQL = "select fid,fqhclique from t_tctb_tax_main where ftaxationsys=1 and fid not in (select fid from t_tctb_categoryinfo where ftaxtype = 'qhjt')";

        try (DataSet taxMainDataSet = DB.queryDataSet(TaxInfo2CategoryEntryUpgradeService.class.getName(), DBRoute.of("taxc"), queryTaxMainSQL)) {
            int count = taxMainDataSet.copy().count("fid", true);
            if (count == 0) {
                return;
            }
            long[] entryIds = DB.genLongIds("t_tctb_categoryinfo", count);
            List<Object[]> paramList = new ArrayList<>(100);
            Row row = null;
            List<Object> param = null;
            int index = 0;
            while (taxMainDataSet.hasNext()) {
                row = taxMainDataSet.next();
                param = new ArrayList<>(10);
                boolean enableflag = row.getBoolean("fqhclique");
                // The two branches differ only in the enable value; the declare period is always a
                // single space.
                if (enableflag) {
                    param.add(row.getLong("fid"));
                    param.add(entryIds[index]);
                    param.add(12);
                    param.add("qhjt");
                    param.add("1");
                    param.add(" ");
                } else {
                    param.add(row.getLong("fid"));
                    param.add(entryIds[index]);
                    param.add(12);
                    param.add("qhjt");
                    param.add("0");
                    param.add(" ");
                }
                paramList.add(param.toArray());
                index++;
            }
            if (paramList.size() > 0) {
                List<List<Object[]>> partList = Lists.partition(paramList, 5000);
                for (List<Object[]> part : partList) {
                    DB.executeBatch(DBRoute.of("taxc"), INSERT_CATEGORY_SQL, part);
                }
            }
        }
    }

    /**
     * 进行 ftras 字段到 zdsy 税种分录的迁移
     */
    private void upgradeZDSY() {
        // Same flow again for ftras, with sequence 13 and a single-space period in both branches.
        String queryTaxMainSQL = "select fid,ftras from t_tctb_tax_main where ftaxationsys=1 and fid not in (select fid from t_tctb_categoryinfo where ftaxtype = 'zdsy')";

        try (DataSet taxMainDataSet = DB.queryDataSet(TaxInfo2CategoryEntryUpgradeService.class.getName(), DBRoute.of("taxc"), queryTaxMainSQL)) {
            int count = taxMainDataSet.copy().count("fid", true);
            if (count == 0) {
                return;
            }
            long[] entryIds = DB.genLongIds("t_tctb_categoryinfo", count);
            List<Object[]> paramList = new ArrayList<>(100);
            Row row = null;
            List<Object> param = null;
            int index = 0;
            while (taxMainDataSet.hasNext()) {
                row = taxMainDataSet.next();
                param = new ArrayList<>(10);
                boolean enableflag = row.getBoolean("ftras");
                if (enableflag) {
                    param.add(row.getLong("fid"));
                    param.add(entryIds[index]);
                    param.add(13);
                    param.add("zdsy");
                    param.add("1");
                    param.add(" ");
                } else {
                    param.add(row.getLong("fid"));
                    param.add(entryIds[index]);
                    param.add(13);
                    param.add("zdsy");
                    param.add("0");
                    param.add(" ");
                }
                paramList.add(param.toArray());
                index++;
            }
            if (paramList.size() > 0) {
                List<List<Object[]>> partList = Lists.partition(paramList, 5000);
                for (List<Object[]> part : partList) {
                    // Each batch goes to the taxc route, the same one the selecting query used.
                    DB.executeBatch(DBRoute.of("taxc"), INSERT_CATEGORY_SQL, part);
                }
            }
        }
    }

}
