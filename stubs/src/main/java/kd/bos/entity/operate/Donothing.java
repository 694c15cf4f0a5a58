// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.operate.Donothing (written from this project's calls).
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

/**
 * The form operation of type "do nothing" (only the form plug-ins' own handling), as the source of a form's operation events.
 */
public class Donothing extends FormOperate {
}
