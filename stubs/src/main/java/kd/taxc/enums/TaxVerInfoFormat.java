// Stand-in for the Kingdee tax module interface kd.taxc.enums.TaxVerInfoFormat (written from this project's calls).
package kd.taxc.enums;

import kd.bos.dataentity.entity.DynamicObject;

/** Turns a field's value of a tax-category row into the text a version record shows. */
@FunctionalInterface
public interface TaxVerInfoFormat {

    Object format(DynamicObject row, Object value);
}
