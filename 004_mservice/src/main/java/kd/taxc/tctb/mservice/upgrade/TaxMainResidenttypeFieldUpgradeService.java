/*
 * Fills the blank resident-enterprise type on enterprise income tax category rows ('qysds') from
 * the register type of their tax main. doUpgrade reads the blank rows and keeps each tax main id
 * with its entry id. It then reads the register type for those ids from t_tctb_tax_main and writes
 * the derived type back in batches of up to 1000. Reads and writes both use the taxc route, and
 * the hook runs after the upgrade SQL scripts; any error is logged and rethrown.
 */
package kd.taxc.tctb.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 将 纳税主体的注册类型 更新至 所得税的居民企业类型
 */
public class TaxMainResidenttypeFieldUpgradeService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(TaxMainTaxOrgEntryFieldUpgradeService.class);
    /**
     * Instance state: the same result object is filled on each call and returned.
     */
    private UpgradeResult result = new UpgradeResult();
    private boolean success = true;
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // doUpgrade either returns the localized success text or throws, so a thrown error leaves
        // this method before setSuccess runs.
        result.setLog(doUpgrade());
        result.setSuccess(success);
        return result;
    }

    protected String doUpgrade() {
        try {
            logger.info("纳税主体居民企业类型数据升级，开始执行");
            long start = System.currentTimeMillis();

            //查询企业所得税税种中居民企业类型为空的数据
            String upgradeRangeSql = "select "
                    + "fid,fentryid from t_tctb_categoryinfo where ftaxtype = 'qysds' "
                    + "and (fresidenttype =' ' or fresidenttype='' or fresidenttype is null)";
            // A blank type is a single space, an empty string or null, and all three are selected.
            try (DataSet upgradeRangeSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("taxc"),upgradeRangeSql)) {
                //需要更新数据的纳税主体id集合
                List<Object> idList = new ArrayList<>(1000);
                //纳税主体id与税种分录id的对应关系
                Map<Long,Long> entryIdMap = new HashMap<>(1000);

                while (upgradeRangeSet.hasNext()) {
                    Row row = upgradeRangeSet.next();
                    idList.add(row.get("fid"));
                    // If one tax main id appears on several blank rows, the map keeps only the
                    // entry id read last, so only that entry is updated.
                    entryIdMap.put(row.getLong("fid"),row.getLong("fentryid"));
                }
                // An empty id list skips the second query entirely, so no IN clause is built from
                // nothing.
                if(idList.size() > 0){
                    SqlBuilder taxMainSql = new SqlBuilder();
                    taxMainSql.append(" select "
                            + " fid,fregistertype from t_tctb_tax_main " + " where", new Object[0]);
                    taxMainSql.appendIn("fid", idList);
                    try (DataSet taxMainDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("taxc"),taxMainSql)) {
                        String updateSql = "update t_tctb_categoryinfo set fresidenttype=? where fid = ? and  fentryid = ?";
                        List<Object[]> paramList = new ArrayList<>(1000);
                        Object[] param = null;
                        while (taxMainDataSet.hasNext()) {
                            Row row = taxMainDataSet.next();
                            //注册类型为350-359时为非居民企业，反之为居民企业
                            String residenttype = getResidenttypeByRegistertype(row.getLong("fregistertype"));
                            param = new Object[3];
                            param[0] = residenttype;
                            param[1] = row.getLong("fid");
                            // The entry id comes from the map built above, keyed by the same fid,
                            // so the update targets the category row that was blank.
                            param[2] = entryIdMap.get(row.getLong("fid"));
                            paramList.add(param);
                            // Example: 2500 tax mains give two batches of 1000 here and a final
                            // batch of 500 after the loop.
                            if (paramList.size() == 1000) {
                                DB.executeBatch(DBRoute.of("taxc"), updateSql, paramList);
                                paramList.clear();
                            }
                        }
                        if (paramList.size() > 0) {
                            DB.executeBatch(DBRoute.of("taxc"), updateSql, paramList);
                            paramList.clear();
                        }
                    }
                }
            }
            logger.info("纳税主体居民企业类型数据升级，总体耗时：" + (System.currentTimeMillis() - start));
            return ResManager.loadKDString("升级成功", "ProvisionRuleSharePlanUpgradeMServiceImpl_4",
                    "taxc-tctb-mservice", new Object[0]);
        } catch (Throwable e) {
            // Only the message is logged here; the throwable itself propagates unchanged.
            logger.error("纳税主体居民企业类型数据升级，异常报错" + e.getMessage());
            throw e;
        }
    }

    /**
     * Bounds are inclusive: 350 and 359 give "fjmqy", while 349 and 360 give "jmqy".
     */
    private String getResidenttypeByRegistertype(Long registertype){
        if(registertype >= 350L && registertype <= 359L){
            return "fjmqy";
        }else{
            return "jmqy";
        }
    }

}
