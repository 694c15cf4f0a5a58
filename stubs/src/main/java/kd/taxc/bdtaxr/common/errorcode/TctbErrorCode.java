// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.common.errorcode.TctbErrorCode (written from this project's calls).
package kd.taxc.bdtaxr.common.errorcode;

import kd.bos.dataentity.resource.ResManager;

/** Error codes of the tax basic data app (tctb). */
public enum TctbErrorCode {
    TCTB_ISTAXPAYER_CODE("tctb.00001", "该组织不是纳税人。", "TctbErrorCode_0"),
    TCTB_IS_TRAS_CODE("tctb.00002", "该组织不属于重点税源企业。", "TctbErrorCode_1"),
    TCTB_QHCLIQUE_CODE("tctb.00003", "该组织不属于千户集团。", "TctbErrorCode_2"),
    TCTB_ORG_NULL_CODE("tctb.00004", "未找到该组织的纳税主体信息。", "TctbErrorCode_3"),
    TCTB_IS_FINANCIALSTATEMENT_CODE("tctb.00005", "该组织未报送财务报表。", "TctbErrorCode_4");

    private final String code;
    private final String message;
    private final String resKey;

    TctbErrorCode(String code, String message, String resKey) {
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
