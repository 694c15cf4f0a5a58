/*
 * Maps each of nine levy item codes to one of three taxpayer-location values for the surtax card,
 * with three codes per location. Lookup is by exact string match only.
 */
package kd.taxc.tctb.business.enums.szyh;

/**
 * 城市维护建设税征收品目与附加税费卡片纳税人所在地的对应关系
 * 市区 ==> cityarea，县城、镇 ==> county，其他地区 ==> other
 */
public enum FjsfPlaceMappingenum {

    // 市区（增值税附征）
    CITYAREA_ZZS("101090101", "cityarea"),
    // 市区（营业税附征）
    CITYAREA_YYS("101090102", "cityarea"),
    // 市区（消费税附征）
    CITYAREA_XFS("101090103", "cityarea"),
    // 县城、镇（增值税附征）
    COUNTY_ZZS("101090201", "county"),
    // 县城、镇（营业税附征）
    COUNTY_YYS("101090202", "county"),
    // 县城、镇（消费税附征）
    COUNTY_XFS("101090203", "county"),
    // 其他地区（增值税附征）
    OTHER_ZZS("101090301", "other"),
    // 其他地区（营业税附征）
    OTHER_YYS("101090302", "other"),
    // 其他地区（消费税附征）
    OTHER_XFS("101090303", "other");

    private final String zspm;

    private final String orgplace;

    FjsfPlaceMappingenum(String zspm, String orgplace) {
        this.zspm = zspm;
        this.orgplace = orgplace;
    }

    public String getZspm() {
        return zspm;
    }

    public String getOrgplace() {
        return orgplace;
    }

    /**
     * 根据征收品目编码获取纳税人所在地
     *
     * @param zspm 征收品目编码
     * @return 纳税人所在地，无对应时为null
     */
    public static String getOrgplaceByzspm(String zspm) {
        // Compares each stored code with equals, so a code with extra spaces or any other
        // difference is not found and null is returned. A null argument also returns null.
        for (FjsfPlaceMappingenum value : values()) {
            if (value.getZspm().equals(zspm)) {
                return value.getOrgplace();
            }
        }
        return null;
    }
}
