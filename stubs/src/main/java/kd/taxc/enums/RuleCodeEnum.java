// Stand-in for the Kingdee tax module class kd.taxc.enums.RuleCodeEnum (written from this project's calls).
package kd.taxc.enums;

/**
 * Rule forms and the rule type (bill number of the rule-type record that data sources name in
 * tctb_datasource_pkrules.basedataid) their data-source choices are limited to.
 */
public enum RuleCodeEnum {
    INCOME("tcvat_rule_income", "tcvat_rule_income"),
    DEDUCT("tcvat_rule_deduct", "tcvat_rule_deduct"),
    DEDUCTION("tcvat_rule_deduction", "tcvat_rule_deduction");

    private final String formId;
    private final String ruleType;

    RuleCodeEnum(String formId, String ruleType) {
        this.formId = formId;
        this.ruleType = ruleType;
    }

    /** The rule type of a rule form; null for other forms. */
    public static String getRuleType(String formId) {
        for (RuleCodeEnum e : values()) {
            if (e.formId.equalsIgnoreCase(formId)) {
                return e.ruleType;
            }
        }
        return null;
    }
}
