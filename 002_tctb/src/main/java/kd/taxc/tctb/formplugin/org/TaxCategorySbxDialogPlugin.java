/*
 * Edits one row of a parent form in a dialog, chosen by the "index" custom parameter. Creation
 * copies "taxtype", "enable", "declareperiod" and "submissionform" from that parent row; clicking
 * "btnok" writes the same four fields back and closes. Before writing back it requires
 * "declareperiod" when the parent row's "taxtype" is "cwbb" and "enable" is "1".
 */
package kd.taxc.tctb.formplugin.org;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.common.util.StringUtil;

public class TaxCategorySbxDialogPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(TaxCategorySbxDialogPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        Integer index = (Integer) this.getView().getFormShowParameter().getCustomParam("index");
        if (index != null) {
            IDataModel parentModel = this.getView().getParentView().getModel();
            this.getModel().setValue("taxtype", parentModel.getValue("taxtype", index.intValue()));
            this.getModel().setValue("enable", parentModel.getValue("enable", index.intValue()));
            this.getModel().setValue("declareperiod", parentModel.getValue("declareperiod", index.intValue()));
            this.getModel().setValue("submissionform", parentModel.getValue("submissionform", index.intValue()));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration the "btnok" click never reaches click.
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            IDataModel parentModel = this.getView().getParentView().getModel();
            // With no "index", the OK button does nothing and the dialog stays open.
            Integer index = (Integer)this.getView().getFormShowParameter().getCustomParam("index");
            if(index != null) {
                // The tax type is read from the parent row, not from the dialog's copy.
                String taxType = (String) parentModel.getValue("taxtype", index);
                String enable = (String) this.getModel().getValue("enable");
                String declareperiod = (String)this.getModel().getValue("declareperiod");
                if("cwbb".equals(taxType) && "1".equals(enable) && StringUtil.isEmpty(declareperiod)){
                    this.getView().showErrorNotification(ResManager.loadKDString("请填写申报期限。", "TaxCategorySbxDialogPlugin_0", "taxc-tctb-formplugin", new Object[0]));
                    return;
                }
                // Write-back runs only after the check passes, so a rejected click leaves the
                // parent row unchanged.
                setModelValue(parentModel, index);
                this.getView().close();
            }
        }
    }

    private void setModelValue(IDataModel parentModel, Integer index){
        // All four fields overwrite the parent row, including taxtype, which the dialog copied
        // from that same row.
        parentModel.setValue("taxtype", this.getModel().getValue("taxtype"), index.intValue());
        parentModel.setValue("enable", this.getModel().getValue("enable"), index.intValue());
        parentModel.setValue("declareperiod", this.getModel().getValue("declareperiod"), index.intValue());
        parentModel.setValue("submissionform", this.getModel().getValue("submissionform"), index.intValue());
    }

}
