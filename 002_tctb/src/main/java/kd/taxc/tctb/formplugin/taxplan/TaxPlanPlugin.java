/*
 * Form plugin that keeps a tax plan's tax-dimension field in step with its tax type. When the
 * selected tax type's number is "001", the dimension value must contain code "1". A change to
 * either the tax type or the dimension re-reads both values from the model and, if "1" is missing,
 * appends it through getTaxdimesionAddition. Only a change to the dimension also shows a tip to
 * the user. The F7 selection hook and the business-dimension branch do nothing.
 */
package kd.taxc.tctb.formplugin.taxplan;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class TaxPlanPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final String TAXTYPE = "taxtype";
    private static final String TAXDEMENSION = "taxdimension";
    private static final String BUSINESSDIMESION = "businessdimesion";
    private static final String STARTDATE = "startdate";
    private static final String ENDDATE = "enddate";

    private static final String TAXDIMESION_ORG = "1";//核算组织
    private static final String TAXDIMESION_BUSINESS = "2";

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // The tax type branch fixes the dimension without a tip; the dimension branch below does
        // the same fix and also notifies the user.
        if (TAXTYPE.equals(propName)) {//税种
            if (taxtypeIsZzs()) {//选择了增值税之后，增值税需要校验计税维度-核算组织
                Object taxdimesion = this.getModel().getValue(TAXDEMENSION);
                // A null dimension is treated as an empty string, so the contains check and
                // getTaxdimesionAddition below always get a non-null string.
                taxdimesion = taxdimesion == null ? "" : taxdimesion;
                if (taxtypeIsZzs() && !(taxdimesion.toString().contains(TAXDIMESION_ORG))) {
                    this.getModel().setValue(TAXDEMENSION, getTaxdimesionAddition(taxdimesion.toString(), TAXDIMESION_ORG));
                }
            }
        } else if (TAXDEMENSION.equals(propName)) {//计税维度
            Object taxdimesion = this.getModel().getValue(TAXDEMENSION);
            taxdimesion = taxdimesion == null ? "" : taxdimesion;
            // Uses a substring test on the comma-joined value. If setValue fires this handler
            // again, the second pass finds "1" and stops.
            if (taxtypeIsZzs() && !(taxdimesion.toString().contains(TAXDIMESION_ORG))) {
                this.getModel().setValue(TAXDEMENSION, getTaxdimesionAddition(taxdimesion.toString(), TAXDIMESION_ORG));
                this.getView().showTipNotification(ResManager.loadKDString("增值税需要勾选计税维度-核算组织", "TaxPlanPlugin_0", "taxc-tctb-formplugin", new Object[0]));
            }
        } else if (BUSINESSDIMESION.equals(propName)) {//业务维度

        }
    }

    private boolean taxtypeIsZzs() {
        DynamicObject taxtype = (DynamicObject) this.getModel().getValue(TAXTYPE);
        if (taxtype == null) {
            return false;
        }
        // A null tax type counts as not matching, so the rule is only enforced once a tax type
        // with number "001" is chosen.
        return "001".equals(taxtype.getString("number"));
    }

    /**
     * Builds a comma-wrapped list by appending code plus a comma. For example, "" becomes "," and
     * then ",1,", and ",2," becomes ",2,1,". A value that already contains code is returned
     * unchanged.
     */
    private String getTaxdimesionAddition(String originCode, String code) {
        if (originCode == null || originCode.length() == 0) {
            originCode = ",";
        }
        if (originCode.contains(code)) {
            return originCode;
        }
        originCode += code + ",";
        return originCode;
    }

}
