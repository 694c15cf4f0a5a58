/*
 * Reads tax organization group records from the tctb_org_group_latest entity. Each lookup builds
 * one QFilter and passes it to one of three private helpers. Methods returning
 * DynamicObjectCollection go through QueryServiceHelper.query, those returning DynamicObject[] go
 * through BusinessDataServiceHelper.load, and the number lookup goes through loadSingle, so the
 * return type shows which service fetched the data. Filters on orgrow.orgid find groups by an
 * organization in their entry rows, while filters on id match the groups themselves.
 */
package kd.taxc.tctb.business.orggroup;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 税务组织群dao
 *
 */
public class TaxcOrgGroupDao {

    /**
     * 查询制定组织属于的税务组织群
     */
    public static DynamicObjectCollection queryOrgGroupByOrgId(Long orgRowOrgId, String status, String selectFields) {
        // 过滤条件
        QFilter qFilter = new QFilter("orgrow.orgid", "=", orgRowOrgId).and("status", "=", status);
        return queryOrgGroupByQfilter(selectFields, qFilter);
    }

    /**
     * 查询制定组织属于的税务组织群-生效
     */
    public static DynamicObjectCollection queryOrgGroupByOrgIdValid(Long org, String selectFields) {
        // 过滤条件
        QFilter qFilter = new QFilter("orgrow.orgid", "=", org).and("status", "=", "2").and("billstatus", "=", "C");
        // Same as queryOrgGroupByOrgId, but status is fixed to "2" and billstatus to "C" instead
        // of being passed in.
        return queryOrgGroupByQfilter(selectFields, qFilter);
    }

    /**
     * 查询制定组织属于的税务组织群
     */
    public static DynamicObjectCollection queryOrgGroupByOrgId(List<Long> orgRowOrgId, String status, String selectFields) {
        // 过滤条件
        QFilter qFilter = new QFilter("orgrow.orgid", "in", orgRowOrgId).and("status", "=", status);
        return queryOrgGroupByQfilter(selectFields, qFilter);

    }

    /**
     * 查询制定组织属于的税务组织群
     */
    public static DynamicObject[] queryOrgGroupByOrgIds(List<Long> orgRowOrgId, String selectFields) {
        // 过滤条件
        QFilter qFilter = new QFilter("orgrow.orgid", "in", orgRowOrgId);
        // Applies no status condition, unlike the list overload of queryOrgGroupByOrgId, and
        // returns loaded objects rather than query rows.
        return loadOrgGroupByQfilter(selectFields, qFilter);

    }
    /**
     * 按状态查询税务组织群
     */
    public static DynamicObjectCollection queryOrgGroup(String status, String selectFields) {
        // 过滤条件
        QFilter qFilter = new QFilter("status", "=", status);
        return queryOrgGroupByQfilter(selectFields, qFilter);
    }

    /**
     * Despite the parameter name, the list holds group ids and is matched against the id field,
     * not orgrow.orgid.
     */
    public static DynamicObject[] queryOrgGroupByIds(List<Long> orgRowOrgId, String status, String selectFields) {
        // 过滤条件
        QFilter qFilter = new QFilter("id", "in", orgRowOrgId).and("status", "=", status);
        return loadOrgGroupByQfilter(selectFields, qFilter);
    }

    /**
     * This overload has no status condition and returns query rows, while the status overload
     * above returns loaded objects.
     */
    public static DynamicObjectCollection queryOrgGroupByIds(List<Long> orgRowOrgId, String selectFields) {
        // 过滤条件
        QFilter qFilter = new QFilter("id", "in", orgRowOrgId);
        return queryOrgGroupByQfilter(selectFields, qFilter);
    }

    public static DynamicObject queryOrgGroupByNumber(String number, String selectFields) {

        QFilter qFilter = new QFilter("number", "=", number);
        // Matches on number alone and hands the filter to loadSingle, so a single group object
        // comes back rather than a collection.
        return loadSingleOrgGroupByQfilter(selectFields, qFilter);
    }

    private static DynamicObjectCollection queryOrgGroupByQfilter(String selectFields, QFilter qfilter) {
        // The three helpers share this entity name, but loadAllOrgGroup names the entity again on
        // its own, so a rename must touch both places.
        return QueryServiceHelper.query("tctb_org_group_latest", selectFields, new QFilter[]{qfilter});
    }

    private static DynamicObject[] loadOrgGroupByQfilter(String selectFields, QFilter qfilter) {
        return BusinessDataServiceHelper.load("tctb_org_group_latest", selectFields, new QFilter[]{qfilter});
    }

    private static DynamicObject loadSingleOrgGroupByQfilter(String selectFields, QFilter qfilter) {
        return BusinessDataServiceHelper.loadSingle("tctb_org_group_latest", selectFields, new QFilter[]{qfilter});
    }

    public static DynamicObject[] loadAllOrgGroup(String selectFields) {
        // 过滤条件
        QFilter qFilter = new QFilter("1", "=", 1);
        // The "1" = 1 condition holds for every row, so this loads every group in the entity.
        return BusinessDataServiceHelper.load("tctb_org_group_latest", selectFields, new QFilter[]{qFilter});
    }

}
