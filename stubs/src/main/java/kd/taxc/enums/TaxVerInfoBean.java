// Stand-in for the Kingdee tax module class kd.taxc.enums.TaxVerInfoBean (written from this project's calls).
package kd.taxc.enums;

import java.util.List;
import java.util.function.Supplier;

/**
 * One field of a tax-category row whose changes are kept in version records: its code (field name), its caption,
 * and how its value reads: the supplier gives either a Map (value -> text) or a TaxVerInfoFormat; no supplier: as it is.
 */
public class TaxVerInfoBean {

    private final String code;
    private final String name;
    private final Supplier<Object> fieldCode2NameMapSupplier;

    public TaxVerInfoBean(String code, String name, Supplier<Object> fieldCode2NameMapSupplier) {
        this.code = code;
        this.name = name;
        this.fieldCode2NameMapSupplier = fieldCode2NameMapSupplier;
    }

    public static TaxVerInfoBean getEnumByCode(String code, List<TaxVerInfoBean> beans) {
        if (code == null || beans == null) {
            return null;
        }
        for (TaxVerInfoBean bean : beans) {
            if (code.equalsIgnoreCase(bean.getCode())) {
                return bean;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public Supplier<Object> getFieldCode2NameMapSupplier() {
        return fieldCode2NameMapSupplier;
    }
}
