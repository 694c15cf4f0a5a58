// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode (written from this project's calls).
package kd.taxc.bdtaxr.common.errorcode;

import kd.bos.dataentity.resource.ResManager;

/** Error codes of the tax cloud; messages with %s take the org's name. */
public enum TaxcErrorCode {
    TAXC_ORG_ID_IS_NULL_CODE("taxc.00001", "组织ID不能为空。", "TaxcErrorCode_0"),
    TAXC_APP_ID_IS_NULL_CODE("taxc.00002", "应用ID不能为空。", "TaxcErrorCode_1"),
    TAXC_STATUS_CODE("taxc.00003", "组织“%s”的税务组织未启用。", "TaxcErrorCode_2"),
    TAXC_BILLSTATUS_CODE("taxc.00004", "组织“%s”的纳税主体信息未审核。", "TaxcErrorCode_3");

    private final String code;
    private final String message;
    private final String resKey;

    TaxcErrorCode(String code, String message, String resKey) {
        this.code = code;
        this.message = message;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return ResManager.loadKDString(message, resKey, "taxc-bdtaxr-common");
    }
}
