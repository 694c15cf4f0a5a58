/*
 * Resolves a levy item number to the tax card type it belongs to. Listed numbers map directly, and
 * any other all-digit number above 20 falls to the other-fees card. Everything else gets no card.
 */
package kd.taxc.tctb.business.enums.szyh;

import org.apache.commons.lang3.StringUtils;

/**
 * 税费种认定的征收项目与纳税主体税种卡片的对应关系
 * 征收项目编码001-020为税种（其中城市维护建设税006、教育费附加019、地方教育附加020同属附加税费卡片），
 * 其余征收项目（各项非税收入、规费）归其他税费卡片
 */
public enum VerificationTaxTypeEnums {

    // 增值税
    ZZS("001", "zzs"),
    // 企业所得税
    QYSDS("003", "qysds"),
    // 城市维护建设税
    CSWHJSS("006", "fjsf"),
    // 印花税
    YHS("008", "yhs"),
    // 教育费附加
    JYFFJ("019", "fjsf"),
    // 地方教育附加
    DFJYFFJ("020", "fjsf");

    // 其他税费卡片
    private static final String QTSF = "qtsf";

    // 税种征收项目的最大编码
    private static final int MAX_TAX_NUMBER = 20;

    private final String number;

    private final String type;

    VerificationTaxTypeEnums(String number, String type) {
        this.number = number;
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public String getType() {
        return type;
    }

    /**
     * 根据征收项目编码获取税种卡片类型
     *
     * @param number 征收项目编码
     * @return 税种卡片类型；无对应卡片的税种返回null
     */
    public static String getTypeByNumber(String number) {
        if (StringUtils.isBlank(number)) {
            return null;
        }
        for (VerificationTaxTypeEnums value : values()) {
            if (value.getNumber().equals(number)) {
                return value.getType();
            }
        }
        // For unlisted numbers: "002" parses to 2 and gives null, "030" parses to 30 and gives
        // qtsf, and a value with letters such as "A01" gives null. A digit string beyond int range
        // makes parseInt throw NumberFormatException.
        if (StringUtils.isNumeric(number) && Integer.parseInt(number) > MAX_TAX_NUMBER) {
            return QTSF;
        }
        return null;
    }
}
