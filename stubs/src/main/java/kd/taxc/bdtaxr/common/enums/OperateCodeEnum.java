// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.common.enums.OperateCodeEnum (written from this project's calls).
package kd.taxc.bdtaxr.common.enums;

import kd.bos.dataentity.resource.ResManager;

/** Operation keys and their display names. */
public enum OperateCodeEnum {
    SAVE("save", "保存", "OperateCodeEnum_0"),
    SUBMIT("submit", "提交", "OperateCodeEnum_1"),
    UNSUBMIT("unsubmit", "撤销", "OperateCodeEnum_2"),
    AUDIT("audit", "审核", "OperateCodeEnum_3"),
    UNAUDIT("unaudit", "反审核", "OperateCodeEnum_4"),
    DELETE("delete", "删除", "OperateCodeEnum_5");

    private final String operateCode;
    private final String name;
    private final String resKey;

    OperateCodeEnum(String operateCode, String name, String resKey) {
        this.operateCode = operateCode;
        this.name = name;
        this.resKey = resKey;
    }

    public String getOperateCode() {
        return operateCode;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "taxc-bdtaxr-common");
    }

    /** Display name of an operation key; the key itself when it is not one of these. */
    public static String getByCode(String code) {
        for (OperateCodeEnum e : values()) {
            if (e.operateCode.equalsIgnoreCase(code)) {
                return e.getName();
            }
        }
        return code;
    }
}
