// Stand-in for the Kingdee tax module class kd.taxc.taxorg.validator.QuoteOrgEntityEnum (written from this project's calls).
package kd.taxc.taxorg.validator;

import kd.bos.dataentity.resource.ResManager;

/** Records that may refer to a tax org, and what to tell the user when one does. */
public enum QuoteOrgEntityEnum {
    ORG_GROUP("tctb_org_group_latest", "orgrow.orgid.id", "该税务组织已被汇总纳税方案引用，不能删除。", "QuoteOrgEntityEnum_0"),
    PROVISION_SHARE_PLAN("tctb_jtfa_shareplan", "orgentity.org.id", "该税务组织已被共享计提方案引用，不能删除。", "QuoteOrgEntityEnum_1"),
    TAX_SHARE_PLAN("tctb_jsfa_shareplan", "orgentity.org.id", "该税务组织已被共享计税方案引用，不能删除。", "QuoteOrgEntityEnum_2");

    private final String entity;
    private final String orgField;
    private final String message;
    private final String resKey;

    QuoteOrgEntityEnum(String entity, String orgField, String message, String resKey) {
        this.entity = entity;
        this.orgField = orgField;
        this.message = message;
        this.resKey = resKey;
    }

    public String getEntity() {
        return entity;
    }

    public String getOrgField() {
        return orgField;
    }

    public String getMessage() {
        return ResManager.loadKDString(message, resKey, "taxc-taxorg");
    }
}
