// Stand-in for the Kingdee Cosmic platform class kd.bos.form.field.FieldEdit (written from this project's calls).
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        if (host() != null) {
            host().setMustInput(key, mustInput);
        }
    }

    public String getFieldKey() {
        return key;
    }
}
