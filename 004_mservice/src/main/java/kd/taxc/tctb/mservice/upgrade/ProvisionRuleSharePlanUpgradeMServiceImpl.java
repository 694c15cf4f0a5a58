/*
 * Runs as a post-SQL upgrade step that, for each condition a subclass supplies, creates one
 * provision-rule share plan by direct SQL on the taxc route. Each plan gets a header row, a zh_CN
 * name row, one entry per matching system-preset enabled rule, and one entry per org of
 * t_tctb_tax_main under the condition's tax systems that does not yet share rules of those tax
 * types. presetSharePlan handles each condition in turn: it skips when the plan number exists,
 * stops when no rule matches, and otherwise subtracts already-shared orgs and inserts. Each
 * condition adds one line to the upgrade log, and any Throwable marks the whole result failed.
 */
package kd.taxc.tctb.mservice.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

/**
 * 计提规则共享方案预置升级：按子类给出的条件(共享方案编码、名称、税种、税收制度)，
 * 把系统预设的可用计提规则预置到一个共享方案中，并共享给该税收制度下尚未共享这些税种计提规则的纳税主体组织。
 * 共享方案编码已存在时不再预置。
 */
public class ProvisionRuleSharePlanUpgradeMServiceImpl implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(ProvisionRuleSharePlanUpgradeMServiceImpl.class);
    private static final DBRoute TAXC = DBRoute.of("taxc");
    private static final String TABLE_PLAN_MAIN = "t_itp_proviston_plan";
    private static final String TABLE_PLAN_SHARE = "t_tctb_jtfashare";
    private static final String TABLE_PLAN_SHARE_L = "t_tctb_jtfashare_l";
    private static final String TABLE_PLAN_ENTRY_RULE = "t_tctb_jtfashare_rules";
    private static final String TABLE_PLAN_ENTRY_ORG = "t_tctb_jtfashare_orgs";

    private static final String SQL_INSERT_SHARE = "INSERT INTO " + TABLE_PLAN_SHARE + "(fid, fnumber, fname, fstatus, fcreatorid, fmodifierid, fenable, fcreatetime, fmodifytime, fmasterid)"
            + " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String SQL_INSERT_SHARE_L = "INSERT INTO " + TABLE_PLAN_SHARE_L + "(fpkid, fid, flocaleid, fname) VALUES(?, ?, ?, ?)";
    private static final String SQL_INSERT_SHARE_RULE = "INSERT INTO " + TABLE_PLAN_ENTRY_RULE + "(fid, fentryid, fseq, frule) VALUES(?, ?, ?, ?)";
    private static final String SQL_INSERT_SHARE_ORG = "INSERT INTO " + TABLE_PLAN_ENTRY_ORG + "(fid, fentryid, fseq, forg) VALUES(?, ?, ?, ?)";

    /**
     * These two fields are shared by every call on this instance; success starts true and is only
     * cleared by the catch below, never set back.
     */
    private UpgradeResult result = new UpgradeResult();
    private boolean success = true;

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        try {
            // All conditions run inside this one try, so an exception in one condition stops the
            // rest and the log built so far is replaced by the failure message.
            result.setLog(doUpgrade());
        } catch (Throwable e) {
            logger.error("计提规则共享方案预置，异常报错" + e.getMessage(), e);
            success = false;
            result.setErrorInfo(ExceptionUtils.getExceptionStackTraceMessage(e));
            result.setLog(ResManager.loadKDString("计提规则共享方案预置失败。", "ProvisionRuleSharePlanUpgradeMServiceImpl_3",
                    "taxc-tctb-mservice", new Object[0]));
        }
        result.setSuccess(success);
        return result;
    }

    /**
     * 预置条件，由子类给出
     */
    protected List<ProvisionRuleUpgradeCondition> getUpgradeConditions() {
        // With no override, doUpgrade inserts nothing and only logs success.
        return Collections.emptyList();
    }

    protected String doUpgrade() {
        logger.info("计提规则共享方案预置，开始执行");
        long start = System.currentTimeMillis();
        StringBuilder log = new StringBuilder();
        for (ProvisionRuleUpgradeCondition condition : getUpgradeConditions()) {
            // Each condition contributes one line: plan already present, no rule to share, or the
            // counts inserted.
            log.append(presetSharePlan(condition)).append('\n');
        }
        // Logs the elapsed time in milliseconds for all conditions together.
        logger.info("计提规则共享方案预置，总体耗时：" + (System.currentTimeMillis() - start));
        log.append(ResManager.loadKDString("升级成功", "ProvisionRuleSharePlanUpgradeMServiceImpl_4",
                "taxc-tctb-mservice", new Object[0]));
        return log.toString();
    }

    private String presetSharePlan(ProvisionRuleUpgradeCondition condition) {
        String number = condition.getNumber();
        // The plan number alone decides the skip; a plan already under this number is left
        // untouched even if its rules or orgs differ.
        if (existSharePlan(number)) {
            return String.format(ResManager.loadKDString("计提规则共享方案%s已存在，无需预置。", "ProvisionRuleSharePlanUpgradeMServiceImpl_0",
                    "taxc-tctb-mservice", new Object[0]), number);
        }
        List<Long> ruleIds = queryPresetRules(condition);
        if (ruleIds.isEmpty()) {
            return String.format(ResManager.loadKDString("未找到可共享的系统预设计提规则，未预置计提规则共享方案%s。", "ProvisionRuleSharePlanUpgradeMServiceImpl_1",
                    "taxc-tctb-mservice", new Object[0]), number);
        }
        Set<Long> orgIds = queryTaxMainOrgs(condition);
        // Example: tax-main orgs {1, 2, 3} minus shared {2} leaves {1, 3}, still in ascending org
        // id order as queried.
        orgIds.removeAll(querySharedOrgs(condition));

        // The same new id serves as the header's fid and fmasterid, and as the fid of every entry
        // row below, tying them to this plan.
        long shareId = DB.genLongId(TABLE_PLAN_SHARE);
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        List<Object[]> shareParams = new ArrayList<>(1);
        // Values follow the column order of SQL_INSERT_SHARE; creator and modifier are both the
        // current user, and both times are the same instant.
        shareParams.add(new Object[]{shareId, number, condition.getName(), "C", userId, userId, "1", now, now, shareId});
        DB.executeBatch(TAXC, SQL_INSERT_SHARE, shareParams);

        List<Object[]> shareLParams = new ArrayList<>(1);
        // Only a zh_CN name row is written, carrying the condition's name.
        shareLParams.add(new Object[]{DB.genLongId(TABLE_PLAN_SHARE_L), shareId, "zh_CN", condition.getName()});
        DB.executeBatch(TAXC, SQL_INSERT_SHARE_L, shareLParams);

        List<Object[]> ruleParams = new ArrayList<>(ruleIds.size());
        // Generates one id per rule row, matched by index, and fseq counts from 1 in the
        // rule-number order of queryPresetRules. So rules 101 and 102 become entries (first id,
        // seq 1, 101) and (second id, seq 2, 102).
        long[] ruleEntryIds = DB.genLongIds(TABLE_PLAN_ENTRY_RULE, ruleIds.size());
        for (int i = 0; i < ruleIds.size(); i++) {
            ruleParams.add(new Object[]{shareId, ruleEntryIds[i], i + 1, ruleIds.get(i)});
        }
        DB.executeBatch(TAXC, SQL_INSERT_SHARE_RULE, ruleParams);

        // When every candidate org is already shared or none was found, the plan is still created
        // with rules but no org entries, and the log reports 0 orgs.
        if (!orgIds.isEmpty()) {
            List<Object[]> orgParams = new ArrayList<>(orgIds.size());
            long[] orgEntryIds = DB.genLongIds(TABLE_PLAN_ENTRY_ORG, orgIds.size());
            // A manual counter is needed because a Set has no index; it aligns each org with its
            // generated entry id and gives seq 1, 2, … in set order.
            int i = 0;
            for (Long orgId : orgIds) {
                orgParams.add(new Object[]{shareId, orgEntryIds[i], i + 1, orgId});
                i++;
            }
            DB.executeBatch(TAXC, SQL_INSERT_SHARE_ORG, orgParams);
        }
        // The numbered placeholders take the plan number, rule count and org count in that order.
        return String.format(ResManager.loadKDString("已预置计提规则共享方案%1$s：计提规则%2$s个，共享组织%3$s个。", "ProvisionRuleSharePlanUpgradeMServiceImpl_2",
                "taxc-tctb-mservice", new Object[0]), number, ruleIds.size(), orgIds.size());
    }

    private boolean existSharePlan(String number) {
        SqlBuilder sql = new SqlBuilder();
        // Any row with this number counts as existing, whatever its status or enable flag.
        sql.append("select fid from " + TABLE_PLAN_SHARE + " where fnumber = ?", new Object[]{number});
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), TAXC, sql)) {
            return ds.hasNext();
        }
    }

    /**
     * 系统预设的可用计提规则
     */
    private List<Long> queryPresetRules(ProvisionRuleUpgradeCondition condition) {
        SqlBuilder sql = new SqlBuilder();
        // Only rules with fsystemset and fenable both '1' qualify, further restricted to the
        // condition's tax types and tax systems.
        sql.append("select fid from " + TABLE_PLAN_MAIN + " where fsystemset = '1' and fenable = '1' and", new Object[0]);
        // The list is copied into a List<Object> because a List<Long> is not one. A null taxtype
        // or taxsystem list throws NullPointerException here, which afterExecuteSqlWithResult
        // turns into a failed result.
        sql.appendIn("ftaxtype", new ArrayList<Object>(condition.getTaxtype()));
        sql.append(" and", new Object[0]);
        sql.appendIn("ftaxsystem", new ArrayList<Object>(condition.getTaxsystem()));
        // Ordering by rule number fixes the fseq given to each rule entry.
        sql.append(" order by fnumber", new Object[0]);
        List<Long> ruleIds = new ArrayList<>(8);
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), TAXC, sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                ruleIds.add(row.getLong("fid"));
            }
        }
        return ruleIds;
    }

    /**
     * 税收制度下的纳税主体组织
     */
    private Set<Long> queryTaxMainOrgs(ProvisionRuleUpgradeCondition condition) {
        SqlBuilder sql = new SqlBuilder();
        // Distinct, so each org appears once even when it has several tax-main rows.
        sql.append("select distinct ftaxorg from t_tctb_tax_main where", new Object[0]);
        sql.appendIn("ftaxationsys", new ArrayList<Object>(condition.getTaxsystem()));
        // Ordered so that the LinkedHashSet, and then the org entries, follow ascending org id.
        sql.append(" order by ftaxorg", new Object[0]);
        Set<Long> orgIds = new LinkedHashSet<>(16);
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), TAXC, sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long orgId = row.getLong("ftaxorg");
                // Null and 0 org ids are dropped so that no entry is written for them.
                if (orgId != null && orgId != 0L) {
                    orgIds.add(orgId);
                }
            }
        }
        return orgIds;
    }

    /**
     * 已在共享方案中共享了这些税种计提规则的组织
     */
    private Set<Long> querySharedOrgs(ProvisionRuleUpgradeCondition condition) {
        SqlBuilder sql = new SqlBuilder();
        // Joins org entries to rule entries of the same plan, then each rule to its provision
        // plan. It matches on tax type only, not tax system, so an org sharing a rule of these tax
        // types under any tax system is excluded.
        sql.append("select distinct o.forg from " + TABLE_PLAN_ENTRY_ORG + " o inner join " + TABLE_PLAN_ENTRY_RULE + " r on o.fid = r.fid"
                + " inner join " + TABLE_PLAN_MAIN + " p on r.frule = p.fid where", new Object[0]);
        sql.appendIn("p.ftaxtype", new ArrayList<Object>(condition.getTaxtype()));
        Set<Long> orgIds = new LinkedHashSet<>(16);
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), TAXC, sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                orgIds.add(row.getLong("forg"));
            }
        }
        return orgIds;
    }
}
