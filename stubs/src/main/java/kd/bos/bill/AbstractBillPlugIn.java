// Stand-in for the Kingdee Cosmic platform class kd.bos.bill.AbstractBillPlugIn (written from this project's calls).
package kd.bos.bill;

import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/** Base of the bill plug-ins. */
public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
    /** Before one record of an import is taken into the bill. */
    public void beforeImportData(BeforeImportDataEventArgs e) {
    }
}
