// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.common.enums.changemodel.BizChangeStatusEnum (written from this project's calls).
package kd.taxc.bdtaxr.common.enums.changemodel;

/** Change status of a bill under change control (values of its changestatus field). */
public enum BizChangeStatusEnum {
    UNCHANGE("unchange"),
    CHANGING("changing");

    private final String value;

    BizChangeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
