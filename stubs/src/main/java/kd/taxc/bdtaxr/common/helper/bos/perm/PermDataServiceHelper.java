// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper (written from this project's calls).
package kd.taxc.bdtaxr.common.helper.bos.perm;

import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** Permission checks, answered by the platform's permission service from the records in the store. */
public class PermDataServiceHelper {

    /** Whether the user holds the permission item on the entity for the org (data: Boolean). */
    public static TaxResult<Boolean> checkPermission(long userId, Long orgId, String appId, String entity, String permItem) {
        boolean has = orgId != null && PermissionServiceHelper.checkPermission(userId, orgId.longValue(), appId, entity, permItem);
        return TaxResult.ok(has);
    }
}
