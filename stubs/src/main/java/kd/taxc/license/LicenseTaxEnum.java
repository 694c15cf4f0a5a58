// Stand-in for the Kingdee tax module class kd.taxc.license.LicenseTaxEnum (written from this project's calls).
package kd.taxc.license;

import kd.bos.dataentity.resource.ResManager;

/** Tax apps under licence and the tax type (categoryentryentity.taxtype) each one declares. */
public enum LicenseTaxEnum {
    TCVAT("tcvat", "zzs", "增值税", "LicenseTaxEnum_0"),
    TCCIT("tccit", "qysds", "企业所得税", "LicenseTaxEnum_1"),
    TCCT("tcct", "xfs", "消费税", "LicenseTaxEnum_2"),
    TCRET("tcret", "fcscztdsys", "房产税、城镇土地使用税", "LicenseTaxEnum_3");

    private final String appid;
    private final String categoryCode;
    private final String name;
    private final String resKey;

    LicenseTaxEnum(String appid, String categoryCode, String name, String resKey) {
        this.appid = appid;
        this.categoryCode = categoryCode;
        this.name = name;
        this.resKey = resKey;
    }

    /** Name of the tax the app declares. */
    public String getName() {
        return ResManager.loadKDString(name, resKey, "taxc-license");
    }

    public String getAppid() {
        return appid;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public static LicenseTaxEnum getEnumInstanceByAppid(String appid) {
        for (LicenseTaxEnum e : values()) {
            if (e.appid.equalsIgnoreCase(appid)) {
                return e;
            }
        }
        return null;
    }
}
