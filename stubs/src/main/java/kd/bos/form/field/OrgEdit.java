// Stand-in for the Kingdee Cosmic platform class kd.bos.form.field.OrgEdit (written from this project's calls).
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
