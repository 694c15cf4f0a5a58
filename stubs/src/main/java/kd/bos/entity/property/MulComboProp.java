// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.MulComboProp (written from this project's calls).
package kd.bos.entity.property;

/** A multi-select drop-down field: its value is the item values joined as ",a,b,". */
public class MulComboProp extends ComboProp {
}
