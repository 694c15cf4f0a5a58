// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.operate.Save (written from this project's calls).
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

/**
 * The form operation of type save, as the source of a form's operation events.
 */
public class Save extends FormOperate {
}
