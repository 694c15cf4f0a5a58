// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.common.enums.ProvisionHyperlinkParamsEnum (written from this project's calls).
package kd.taxc.bdtaxr.common.enums;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;

/** How to open the draft behind a provision voucher, by the draft's template type. */
public enum ProvisionHyperlinkParamsEnum {
    /** Any template type: the draft record itself, read-only. */
    DRAFT(null);

    private final String templateType;

    ProvisionHyperlinkParamsEnum(String templateType) {
        this.templateType = templateType;
    }

    public static ProvisionHyperlinkParamsEnum getEnumByTemplateType(String templateType) {
        for (ProvisionHyperlinkParamsEnum e : values()) {
            if (e.templateType != null && e.templateType.equalsIgnoreCase(templateType)) {
                return e;
            }
        }
        return DRAFT;
    }

    /** Show parameter opening the given draft record (its own entity, by its id) for viewing. */
    public FormShowParameter createFormShowParameter(DynamicObject draft) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(draft.getDataEntityType().getName());
        param.setPkId(draft.getPkValue());
        param.setStatus(OperationStatus.VIEW);
        param.setCustomParam("templatetype", templateType);
        return param;
    }
}
