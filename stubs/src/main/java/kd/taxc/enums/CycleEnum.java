// Stand-in for the Kingdee tax module class kd.taxc.enums.CycleEnum (written from this project's calls).
package kd.taxc.enums;

import kd.bos.dataentity.resource.ResManager;

/** Provision cycle of a provision plan (itp_proviston_plan.cycle). */
public enum CycleEnum {
    MONTH("month", "月", "CycleEnum_0"),
    SEASON("season", "季", "CycleEnum_1"),
    YEAR("year", "年", "CycleEnum_2");

    private final String number;
    private final String name;
    private final String resKey;

    CycleEnum(String number, String name, String resKey) {
        this.number = number;
        this.name = name;
        this.resKey = resKey;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "taxc-enums");
    }

    public static CycleEnum getEnumByNumber(String number) {
        for (CycleEnum e : values()) {
            if (e.number.equalsIgnoreCase(number)) {
                return e;
            }
        }
        return null;
    }
}
