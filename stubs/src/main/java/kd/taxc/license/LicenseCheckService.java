// Stand-in for the Kingdee tax module class kd.taxc.license.LicenseCheckService (written from this project's calls).
package kd.taxc.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/** Per-org licence check of a tax app. No licence is installed here: the check always fails. */
public class LicenseCheckService {

    /**
     * Checks the org's licence for the app. Returns true when the check FAILS (the caller stops), which is always
     * here; with a view, the user is told.
     */
    public static boolean check(String orgId, IFormView view, String appId) {
        if (view != null) {
            view.showErrorNotification(ResManager.loadKDString("当前组织没有该应用的许可，请联系管理员。", "LicenseCheckService_0",
                    "taxc-license"));
        }
        return true;
    }
}
