/*
 * Maps each combination of plan-use code, tax-system code and tax-type code to a constant, and
 * looks constants up by those codes. Every lookup first normalises the plan-use code with
 * formatPlanUse, so callers may pass codes such as "12" or "2,1". A constant that stands for both
 * uses is stored as "1&2". The lookups return null or an empty list when nothing matches.
 */
package kd.taxc.tctb.business.enums.provision;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * 计提方案配置：计划用途编码、税制编码、税种编码
 */
public enum TaxPlanCfgEnum {

    JT_001_001("1", "001", "001"),
    JT_001_003("1", "001", "003"),
    JT_001_008("1", "001", "008"),
    JT_001_007("1", "001", "007"),
    JT_001_009("1", "001", "009"),
    JT_001_018("1", "001", "018"),
    JT_001_011("1", "001", "011"),
    JT_001_022("1", "001", "022"),

    JT_AUS_AUS_CIT("1", "AUS", "AUS-CIT"),
    JT_AUS_AUS_GST("1", "AUS", "AUS-GST"),
    JT_DEU_DEU_SS("1", "DEU", "DEU-SS"),
    JT_DEU_DEU_TT("1", "DEU", "DEU-TT"),
    JT_DEU_DEU_CIT("1", "DEU", "DEU-CIT"),
    JT_DEU_DEU_VAT("1", "DEU", "DEU-VAT"),
    JT_USA_USA_CIT("1", "USA", "USA-CIT"),
    JT_USA_USA_FT("1", "USA", "USA-FT"),
    JT_USA_USA_SUT("1", "USA", "USA-SUT"),
    JT_USA_USA_GRT("1", "USA", "USA-GRT"),
    JT_JAP_JAP_LCIT("1", "JAP", "JAP-LCIT"),
    JT_JAP_JAP_IT_1("1", "JAP", "JAP-IT-1"),
    JT_JAP_JAP_IT_2("1", "JAP", "JAP-IT-2"),
    JT_JAP_JAP_ET("1", "JAP", "JAP-ET"),
    JT_JAP_JAP_SET("1", "JAP", "JAP-SET"),
    JT_JAP_JAP_CIT("1", "JAP", "JAP-CIT"),
    JT_JAP_JAP_CT("1", "JAP", "JAP-CT"),
    JT_SGP_SGP_CIT("1", "SGP", "SGP-CIT"),
    JT_SGP_SGP_GST("1", "SGP", "SGP-GST"),
    JT_GBR_GBR_CIT("1", "GBR", "GBR-CIT"),
    JT_GBR_GBR_VAT("1", "GBR", "GBR-VAT"),
    JT_HKG_HKG_CIT("1", "HKG", "HKG-CIT"),

    JS_001_001("2", "001", "001"),
    JS_001_007("2", "001", "007"),
    JS_001_009("2", "001", "009"),
    JS_001_011("2", "001", "011"),

    JTJS_001_001("1&2", "001", "001");

    private String planuseCode;

    private String taxsysCode;

    private String taxtypeCode;

    /**
     * The constants keep the three codes exactly as given, and the lookups compare them with
     * equals, so matching is case- and format-sensitive except for the plan-use code.
     */
    TaxPlanCfgEnum(String planuseCode, String taxsysCode, String taxtypeCode) {
        this.planuseCode = planuseCode;
        this.taxsysCode = taxsysCode;
        this.taxtypeCode = taxtypeCode;
    }

    public String getPlanuseCode() {
        return planuseCode;
    }

    public String getTaxsysCode() {
        return taxsysCode;
    }

    public String getTaxtypeCode() {
        return taxtypeCode;
    }

    /**
     * Returns the first constant whose three codes all match, or null. A null plan-use, tax-system
     * or tax-type code never matches, because equals is called on the stored code. For example,
     * ("2", "001", "007") gives JS_001_007.
     */
    public static TaxPlanCfgEnum valueOf(String planuseCode, String taxsysCode, String taxtypeCode) {
        Optional<TaxPlanCfgEnum> op = Arrays.stream(values()).filter(item -> item.getPlanuseCode().equals(formatPlanUse(planuseCode)) && item.getTaxsysCode().equals(taxsysCode) && item.getTaxtypeCode().equals(taxtypeCode)).findFirst();
        return op.isPresent() ? op.get() : null;
    }

    public static List<TaxPlanCfgEnum> getByPlanuse(String planuseCode) {
        return Arrays.stream(values()).filter(item -> item.getPlanuseCode().equals(formatPlanUse(planuseCode))).collect(Collectors.toList());
    }

    /**
     * Calling formatPlanUse again inside getByPlanuse does no harm, because the normalised value
     * maps to itself.
     */
    public static List<TaxPlanCfgEnum> getByPlanuseAndTaxsys(String planuseCode, String taxsysCode) {
        return getByPlanuse(formatPlanUse(planuseCode)).stream().filter(item -> item.getTaxsysCode().equals(taxsysCode)).collect(Collectors.toList());
    }

    //将计划用途编码归一为"1"、"2"或"1&2"
    public static String formatPlanUse(String planuseCode) {
        if(planuseCode==null){
            return null;
        }
        // Normalisation works on characters: any code containing both '1' and '2' becomes "1&2",
        // for example "21" or "1,2". Otherwise a '1' gives "1" and a '2' gives "2". A code with
        // neither, such as "3", comes back unchanged and so matches no constant.
        if(planuseCode.contains("1")&&planuseCode.contains("2")){
            planuseCode = "1&2";
        }else if(planuseCode.contains("1")){
            planuseCode = "1";
        }else if(planuseCode.contains("2")){
            planuseCode = "2";
        }
        return planuseCode;
    }


}
