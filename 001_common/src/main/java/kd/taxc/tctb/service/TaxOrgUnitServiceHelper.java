/*
 * Checks in the tax organization entity whether an organization is flagged as a taxpayer, and
 * optionally tells the user when it is not.
 */
package kd.taxc.tctb.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 税务组织服务
 */
public class TaxOrgUnitServiceHelper {

    private TaxOrgUnitServiceHelper() {
    }

    /**
     * 校验组织必须是纳税人（税务组织中勾选了“是否纳税人”）
     *
     * @param view         当前页面，用于提示
     * @param orgId        组织id
     * @param orgName      组织名称
     * @param needErrorMsg 不是纳税人时是否提示
     * @return 不是纳税人时返回true
     */
    public static boolean validationTaxOrgMustInput(IFormView view, long orgId, String orgName, boolean needErrorMsg) {
        // Only an existence check is made; a row must match both the org id and a true taxpayer
        // flag.
        boolean isTaxPayer = QueryServiceHelper.exists("bastax_taxorg",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("istaxpayer", "=", Boolean.TRUE)});
        if (isTaxPayer) {
            return false;
        }
        // With a null view, no message is shown but true is still returned. orgName fills the %s
        // placeholder in the message.
        if (needErrorMsg && view != null) {
            view.showErrorNotification(String.format(ResManager.loadKDString("组织“%s”不是纳税人，请先在“税务组织”中维护。",
                    "TaxOrgUnitServiceHelper_0", "taxc-tctb-common", new Object[0]), orgName));
        }
        return true;
    }
}
