// Stand-in for the Kingdee Cosmic platform class kd.bos.form.ShowFormHelper (written from this project's calls).
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {
    private ShowFormHelper() {
    }

    /** The parameter to open the list (F7 lookup when isF7) of a bill form, modal. */
    public static ListShowParameter createShowListForm(String billFormId, boolean isMulti) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(billFormId);
        p.setMultiSelect(isMulti);
        p.setLookUp(true);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }

    public static ListShowParameter createShowListForm(String billFormId, boolean isMulti, int f7Style) {
        return createShowListForm(billFormId, isMulti);
    }
}
