// Stand-in for the Kingdee Cosmic platform class kd.bos.bill.BillShowParameter (written from this project's calls).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** How a bill is opened: also the primary key of the record to load (none: a new record). */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private String billTypeId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public String getBillTypeId() {
        return billTypeId;
    }

    public void setBillTypeId(String billTypeId) {
        this.billTypeId = billTypeId;
    }
}
