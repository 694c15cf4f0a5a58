// Stand-in for the Kingdee Cosmic platform class kd.bos.form.MessageBoxOptions (written from this project's calls).
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel
}
