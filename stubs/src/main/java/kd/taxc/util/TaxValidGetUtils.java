// Stand-in for the Kingdee tax module class kd.taxc.util.TaxValidGetUtils (written from this project's calls).
package kd.taxc.util;

import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;

/** Defaults of tax lists. */
public class TaxValidGetUtils {

    /** Id of the Chinese taxation system, as the text a combo filter takes. */
    public static String getChinaTaxSystem() {
        return String.valueOf(TaxationsysMappingEnum.CHN.getId());
    }
}
