/*
 * Builds QFilter conditions on the tctb_jtfa_shareplan entity and runs them through the platform
 * helpers, using the caller's field list as the select list. Lookups go by plan id, by rule id or
 * org id through the entries, or by org, tax system, enabled rule and tax type together. Every
 * method except one loads objects with BusinessDataServiceHelper;
 * querySharePlanByOrgIdsAndCategoryId returns QueryServiceHelper results instead.
 */
package kd.taxc.tctb.business.shareplan;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProvisionSharePlanDao {

    public static DynamicObject[] querySharePlanByIds(List<Long> ids, String queryField) {
        // A null or empty id list falls back to the always-true condition 1 = 1, so every share
        // plan is loaded rather than none.
        QFilter qfilter = null;
        if (ids != null && ids.size() > 0) {
            qfilter = new QFilter("id", "in", ids);
        } else {
            qfilter = QFilter.of("1 = 1");
        }
        // 按编码和分录序号排序
        return loadSharePlanByQfilter(queryField, qfilter, "number asc,ruleentity.seq asc,orgentity.seq asc");
    }

    public static DynamicObject querySharePlanById(Long id, String queryField) {
        QFilter qfilter = new QFilter("id", "=", id);
        return loadSingleSharePlanByQfilter(queryField, qfilter);
    }

    public static DynamicObject[] querySharePlanByRuleIds(List<Long> ruleIds, String queryField) {
        QFilter qfilter = new QFilter("ruleentity.rule.id", "in", ruleIds);
        return loadSharePlanByQfilter(queryField, qfilter, null);
    }

    public static DynamicObject[] querySharePlanByOrgIds(List<Long> orgIds, String queryField) {
        QFilter qfilter = new QFilter("orgentity.org.id", "in", orgIds);
        return loadSharePlanByQfilter(queryField, qfilter, null);
    }

    public static DynamicObjectCollection querySharePlanByOrgIdsAndCategoryId(List<Long> orgIds, Long categoryId, Long taxationsysId, String queryField) {

        // A rule matches the category when its tax type equals categoryId, is 0, or is null, so
        // rules with no tax type match every category.
        QFilter categoryQfilter = new QFilter("ruleentity.rule.taxtype", "=", categoryId)
            .or("ruleentity.rule.taxtype", "=", 0L).or("ruleentity.rule.taxtype", "is null", null);

        // The org, tax system, enable = "1" and category conditions are joined with AND into one
        // filter.
        QFilter qfilter = new QFilter("orgentity.org.id", "in", orgIds)
            .and("ruleentity.rule.taxsystem", "=", taxationsysId)
            .and("ruleentity.rule.enable", "=", "1").and(categoryQfilter);

        return querySharePlanByQfilter(queryField, qfilter, null);
    }

    public static DynamicObject[] loadSharePlanByOrgIdsAndCategoryId(List<Long> orgIds, Long categoryId, Long taxationsysId, String queryField) {

        // Uses the same conditions as querySharePlanByOrgIdsAndCategoryId, but the result is
        // loaded as an array through loadSharePlanByQfilter instead of as query rows.
        QFilter categoryQfilter = new QFilter("ruleentity.rule.taxtype", "=", categoryId)
            .or("ruleentity.rule.taxtype", "=", 0L).or("ruleentity.rule.taxtype", "is null", null);

        QFilter qfilter = new QFilter("orgentity.org.id", "in", orgIds)
            .and("ruleentity.rule.taxsystem", "=", taxationsysId)
            .and("ruleentity.rule.enable", "=", "1").and(categoryQfilter);
        return loadSharePlanByQfilter(queryField, qfilter, null);
    }

    private static DynamicObject[] loadSharePlanByQfilter(String selectFields, QFilter qfilter, String orderBy) {

        return BusinessDataServiceHelper.load("tctb_jtfa_shareplan", selectFields, new QFilter[] {qfilter}, orderBy);
    }

    private static DynamicObject loadSingleSharePlanByQfilter(String selectFields, QFilter qfilter) {

        return BusinessDataServiceHelper.loadSingle("tctb_jtfa_shareplan", selectFields, new QFilter[] {qfilter});
    }

    private static DynamicObjectCollection querySharePlanByQfilter(String selectFields, QFilter qfilter, String orderBy) {

        return QueryServiceHelper.query("tctb_jtfa_shareplan", selectFields, new QFilter[] {qfilter}, orderBy);
    }
}
