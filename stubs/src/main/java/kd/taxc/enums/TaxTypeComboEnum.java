// Stand-in for the Kingdee tax module class kd.taxc.enums.TaxTypeComboEnum (written from this project's calls).
package kd.taxc.enums;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * Tax types of the tax-main card rows (categoryentryentity.taxtype) and where their versions are kept.
 * <p>
 * displayControl: the tax-main entry that holds the type's details; the types whose details are the card row itself
 * ("categoryentryentity") keep field-by-field version records in tctb_tax_ver_normal (entry "entryentity":
 * modifycontexttitle, modifycontexttitleysjbs, modifycontexbefore(code), modifycontexafter(code)); the others keep a
 * copy of their detail rows per version in their own version entity (org, taxtype, ver, modifydate, modifier, enable,
 * entry "entryentity").
 */
public enum TaxTypeComboEnum {
    ZZS("zzs", "增值税", "categoryentryentity", "tctb_tax_ver_normal"),
    QYSDS("qysds", "企业所得税", "categoryentryentity", "tctb_tax_ver_normal"),
    FJSF("fjsf", "附加税费", "categoryentryentity", "tctb_tax_ver_normal"),
    XFS("xfs", "消费税", "xfsentity", "tctb_tax_ver_xfs"),
    HJBHS("hjbhs", "环境保护税", "hjbhsentity", "tctb_tax_ver_hjbhs"),
    YHS("yhs", "印花税", "yhsentity", "tctb_tax_ver_yhs"),
    QTSF("qtsf", "其他税费", "qtsfentity", "tctb_tax_ver_qtsf");

    private static final String NORMAL_FIELDS = "id,org,taxtype,ver,modifydate,modifier,enable,entryentity,"
            + "entryentity.modifycontexttitle,entryentity.modifycontexttitleysjbs,entryentity.modifycontexbefore,"
            + "entryentity.modifycontexbeforecode,entryentity.modifycontexafter,entryentity.modifycontexaftercode";
    private static final String COPY_FIELDS = "id,org,taxtype,ver,modifydate,modifier,enable,entryentity";

    private final String code;
    private final String name;
    private final String displayControl;
    private final String formId;

    TaxTypeComboEnum(String code, String name, String displayControl, String formId) {
        this.code = code;
        this.name = name;
        this.displayControl = displayControl;
        this.formId = formId;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDisplayControl() {
        return displayControl;
    }

    /** The version entity. */
    public String getFormId() {
        return formId;
    }

    /** Fields to load from the version entity. */
    public String getFields() {
        return "tctb_tax_ver_normal".equals(formId) ? NORMAL_FIELDS : COPY_FIELDS;
    }

    /** Fields of the card row whose changes are versioned (types kept in tctb_tax_ver_normal). */
    public List<TaxVerInfoBean> getFieldInfo() {
        List<TaxVerInfoBean> beans = new ArrayList<>(3);
        if (this == ZZS) {
            beans.add(new TaxVerInfoBean("taxpayertype", text("纳税人类型", "TaxTypeComboEnum_0"), () -> taxpayerTypes()));
        }
        if (this == ZZS || this == QYSDS || this == FJSF) {
            beans.add(new TaxVerInfoBean("deadline", text("纳税期限", "TaxTypeComboEnum_1"), () -> deadlines()));
        }
        if (this == ZZS) {
            beans.add(new TaxVerInfoBean("taxenddate", text("生效日期", "TaxTypeComboEnum_2"),
                    () -> (TaxVerInfoFormat) (row, value) -> value instanceof Date
                            ? new SimpleDateFormat("yyyy-MM-dd").format((Date) value) : value));
        }
        return beans;
    }

    public static TaxTypeComboEnum getEnumByCode(String code) {
        for (TaxTypeComboEnum e : values()) {
            if (e.code.equalsIgnoreCase(code)) {
                return e;
            }
        }
        return null;
    }

    private static Map<String, String> taxpayerTypes() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("ybnsr", text("一般纳税人", "TaxTypeComboEnum_3"));
        map.put("xgmnsr", text("小规模纳税人", "TaxTypeComboEnum_4"));
        return Collections.unmodifiableMap(map);
    }

    private static Map<String, String> deadlines() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("aysb", text("按月申报", "TaxTypeComboEnum_5"));
        map.put("ajsb", text("按季申报", "TaxTypeComboEnum_6"));
        return Collections.unmodifiableMap(map);
    }

    private static String text(String text, String key) {
        return ResManager.loadKDString(text, key, "taxc-enums");
    }
}
