// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.property.BillStatusProp (written from this project's calls).
package kd.bos.entity.property;

/** The bill status field ("A" saved, "B" submitted, "C" audited); a new bill starts at "A". */
public class BillStatusProp extends ComboProp {
    @Override
    protected Object typeDefault() {
        return "A";
    }
}
