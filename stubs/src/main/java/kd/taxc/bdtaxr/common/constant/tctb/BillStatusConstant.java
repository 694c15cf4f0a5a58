// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.common.constant.tctb.BillStatusConstant (written from this project's calls).
package kd.taxc.bdtaxr.common.constant.tctb;

import kd.bos.dataentity.entity.DynamicObject;

public class BillStatusConstant {

    /** Bill status "audited", the state in which a tax-main record is in force. */
    public static final String AUDIT = "C";

    /** Whether the record's bill status (billstatus) is audited. */
    public static boolean isBillStatus(DynamicObject doc) {
        return doc != null && doc.containsProperty("billstatus") && AUDIT.equals(doc.getString("billstatus"));
    }
}
