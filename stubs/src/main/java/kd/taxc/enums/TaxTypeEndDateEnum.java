// Stand-in for the Kingdee tax module class kd.taxc.enums.TaxTypeEndDateEnum (written from this project's calls).
package kd.taxc.enums;

/**
 * Tax types whose filing deadline comes from the tax calendar (tpo_tax_calendar, column taxtype, which holds the
 * calendar's own codes: 1 VAT, 2 corporate income tax, 5 surcharges, as the tax calendar form reads them).
 */
public enum TaxTypeEndDateEnum {
    ZZS("zzs", TaxTypeComboEnum.ZZS, "1"),
    FJSF("fjsf", TaxTypeComboEnum.FJSF, "5"),
    QYSDS("qysds", TaxTypeComboEnum.QYSDS, "2");

    private final String code;
    private final TaxTypeComboEnum taxEnum;
    private final String calendarTaxType;

    TaxTypeEndDateEnum(String code, TaxTypeComboEnum taxEnum, String calendarTaxType) {
        this.code = code;
        this.taxEnum = taxEnum;
        this.calendarTaxType = calendarTaxType;
    }

    public String getCode() {
        return code;
    }

    public TaxTypeComboEnum getTaxEnum() {
        return taxEnum;
    }

    /** The tax type under which the calendar lists this type's deadlines. */
    public String getCalendarTaxType() {
        return calendarTaxType;
    }

    public static TaxTypeEndDateEnum getEnumByCode(String code) {
        for (TaxTypeEndDateEnum e : values()) {
            if (e.code.equalsIgnoreCase(code)) {
                return e;
            }
        }
        return null;
    }
}
