// Stand-in for the Kingdee Cosmic platform class kd.bos.form.plugin.impt.ImportContext (written from this project's calls).
package kd.bos.form.plugin.impt;

import java.util.HashMap;
import java.util.Map;

/** The context of an import: the bill form imported into and the options chosen (e.g. "importtype": new / override). */
public class ImportContext {
    private final String billFormId;
    private final Map<String, Object> option;

    public ImportContext(String billFormId, Map<String, Object> option) {
        this.billFormId = billFormId;
        this.option = option == null ? new HashMap<>() : option;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
