/*
 * Queries license application bills either by bill id or by the licenses listed on their entry
 * rows. Both pending-bill queries build the same filter pair, so queryOnTheWayLicenseApply returns
 * records exactly when checkOnTheWayLicenseApply reports true.
 */
package kd.taxc.tctb.business.taxclicense;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/***
 * 功能授权申请 数据访问类
 */
public class TaxcLicenseApplyDao {

    // 功能授权申请单
    private static final String TCTB_LICENSE_APPLY = "tctb_license_apply";

    // 已审核的单据状态
    private static final String AUDITED = "C";

    /***
     * 根据id集合查询授权申请单
     * @param ids
     * @param selectFields
     * @param orderBy
     * @return
     */
    public static DynamicObject[] queryTaxLicenseApplyByIds(List<Long> ids, String selectFields, String orderBy) {
        // orderBy is passed through to the loader, so the records come back in that order.
        return BusinessDataServiceHelper.load(TCTB_LICENSE_APPLY, selectFields,
                new QFilter[]{new QFilter("id", "in", ids)}, orderBy);
    }

    /***
     * 查询包含所选授权、尚未审核（申请中）的授权申请单
     * @param licenseIds
     * @param selectFields
     * @return
     */
    public static DynamicObject[] queryOnTheWayLicenseApply(List<Long> licenseIds, String selectFields) {
        return BusinessDataServiceHelper.load(TCTB_LICENSE_APPLY, selectFields, getOnTheWayQFilters(licenseIds));
    }

    /***
     * 所选授权是否存在申请中的授权申请单
     * @param licenseIds
     * @return
     */
    public static boolean checkOnTheWayLicenseApply(List<Long> licenseIds) {
        return QueryServiceHelper.exists(TCTB_LICENSE_APPLY, getOnTheWayQFilters(licenseIds));
    }

    /**
     * A bill counts as pending when any of its entry rows references one of the given licenses and
     * its status is anything other than "C".
     */
    private static QFilter[] getOnTheWayQFilters(List<Long> licenseIds) {
        return new QFilter[]{new QFilter("entryentity.licenseid", "in", licenseIds),
                new QFilter("billstatus", "!=", AUDITED)};
    }
}
