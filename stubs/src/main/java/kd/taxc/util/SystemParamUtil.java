// Stand-in for the Kingdee tax module class kd.taxc.util.SystemParamUtil (written from this project's calls).
package kd.taxc.util;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.param.SystemParamDataServiceHelper;

/** Tax system parameters. */
public class SystemParamUtil {

    /** Whether overseas taxation is enabled: the tctb parameter "enableoverseastax" of the root org. */
    public static boolean isOverseasTaxOrg(long rootOrgId) {
        TaxResult<Object> value = SystemParamDataServiceHelper.getAppParameter("tctb", "enableoverseastax", rootOrgId);
        Object data = value == null ? null : value.getData();
        return data instanceof Boolean ? (Boolean) data : data != null && Boolean.parseBoolean(data.toString());
    }
}
