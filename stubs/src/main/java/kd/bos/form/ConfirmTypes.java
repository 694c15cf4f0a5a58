// Stand-in for the Kingdee Cosmic platform class kd.bos.form.ConfirmTypes (written from this project's calls).
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete
}
