// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.common.helper.bos.view.ViewDataServiceHelper (written from this project's calls).
package kd.taxc.bdtaxr.common.helper.bos.view;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** Org views. */
public class ViewDataServiceHelper {

    /** Id of the root org (data: Long). */
    public static TaxResult<Long> getRootOrgId() {
        return TaxResult.ok(OrgUnitServiceHelper.getRootOrgId());
    }
}
