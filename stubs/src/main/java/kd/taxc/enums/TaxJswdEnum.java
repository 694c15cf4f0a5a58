// Stand-in for the Kingdee tax module class kd.taxc.enums.TaxJswdEnum (written from this project's calls).
package kd.taxc.enums;

import kd.bos.dataentity.resource.ResManager;

/** Tax calculation dimension of a tax plan (tctb_tax_plan.taxdimension, a multi-select: "1" org, "2" business). */
public enum TaxJswdEnum {
    ORG("1", "按组织", "TaxJswdEnum_0"),
    BUSINESS("2", "按业务维度", "TaxJswdEnum_1"),
    ORG_BUSINESS("1,2", "按组织和业务维度", "TaxJswdEnum_2");

    private final String type;
    private final String name;
    private final String resKey;

    TaxJswdEnum(String type, String name, String resKey) {
        this.type = type;
        this.name = name;
        this.resKey = resKey;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "taxc-enums");
    }

    /** The dimension a multi-select value (e.g. ",1,2,") stands for; null for none. */
    public static TaxJswdEnum getEnumByType(String value) {
        if (value == null) {
            return null;
        }
        String type = value.replaceAll("^,+|,+$", "");
        for (TaxJswdEnum e : values()) {
            if (e.type.equals(type)) {
                return e;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getName();
    }
}
