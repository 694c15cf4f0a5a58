// Stand-in for the Kingdee Cosmic platform class kd.bos.form.ShowType (written from this project's calls).
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, MainNewTabPage, InContainer, InCurrentForm, Floating
}
