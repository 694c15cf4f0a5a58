// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.common.enums.changemodel.BizChangeTypeEnum (written from this project's calls).
package kd.taxc.bdtaxr.common.enums.changemodel;

/** Change type of an entry row in a change bill (values of the rows' entrychangetype fields). */
public enum BizChangeTypeEnum {
    ADD("add"),
    MODIFY("modify"),
    DELETE("delete"),
    UNCHANGE("unchange");

    private final String value;

    BizChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
