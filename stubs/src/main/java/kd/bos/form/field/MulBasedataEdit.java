// Stand-in for the Kingdee Cosmic platform class kd.bos.form.field.MulBasedataEdit (written from this project's calls).
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
