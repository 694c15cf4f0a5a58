// Stand-in for the Kingdee Cosmic platform class kd.bos.form.operate.formop.Refresh (written from this project's calls).
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

/** The list/form refresh operation. */
public class Refresh extends FormOperate {
}
