// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.Html (written from this project's calls).
package kd.bos.form.control;

import kd.bos.form.control.Control;

public class Html extends Control {
    private String conent;

    public void setConent(String conent) {
        this.conent = conent;
        if (host() != null) {
            host().recordControlValue(key, conent);
        }
    }

    public String getConent() {
        return conent;
    }
}
