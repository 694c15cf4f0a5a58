// Stand-in for the Kingdee tax module class kd.taxc.license.LicenseGroupUtil (written from this project's calls).
package kd.taxc.license;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;

/** Licence groups of the tax cloud. No licence is installed here: every check refuses. */
public class LicenseGroupUtil {

    private static final String PROJECT = "taxc-license";

    /** Version of the installed tax licence: none (empty text). */
    public static String getVersion() {
        return "";
    }

    /** Signature of a licence record for a group: none is made (null). */
    public static String password(DynamicObject licence, String group) {
        return null;
    }

    /** Number of licences bought for a group: 0. */
    public static int getTotalNumber(String group) {
        return 0;
    }

    public static LicenseCheckResult checkTxftPerformGroup() {
        return refused();
    }

    public static LicenseCheckResult checkTxcdPerformGroup() {
        return refused();
    }

    public static LicenseCheckResult checkQHZDSYPerformGroup() {
        return refused();
    }

    public static LicenseCheckResult checkTCTSAPerformGroup() {
        return refused();
    }

    public static LicenseCheckResult checkTamPerformGroup() {
        return refused();
    }

    public static LicenseCheckResult checkTAXBPerformGroup(String appId) {
        return refused();
    }

    private static LicenseCheckResult refused() {
        return new LicenseCheckResult(false, ResManager.loadKDString("没有可用的许可。", "LicenseGroupUtil_0", PROJECT));
    }
}
