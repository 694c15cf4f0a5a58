/*
 * Supplies the field lists for the taxpayer-entity list and one success message per operation key.
 * getSuccessOperate maps an operation key to a localized text loaded through ResManager from the
 * taxc-tctb-formplugin resources. Callers can therefore show a tip after any standard operation
 * without writing their own switch.
 */
package kd.taxc.tctb.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 纳税主体信息相关常量
 */
public class TaxInfoConstant {

    /**
     * 取自税务组织表头的境内字段（启用海外税时不在列表和过滤中显示）
     */
    public static final String[] TAXORG_FILEDS = {"unifiedsocialcode", "taxoffice.name"};

    /**
     * 按税收制度区分的字段（未启用海外税时不在列表和过滤中显示）
     */
    public static final String[] TAXORGENTRY_FILEDS = {"taxationsys.name", "unifiedsocialcode2"};

    private TaxInfoConstant() {
    }

    /**
     * 操作成功的提示
     */
    public static String getSuccessOperate(String operateKey) {
        // A switch on a null String throws NullPointerException, so null is handled first and gets
        // the same generic message as an unknown key.
        if (operateKey == null) {
            return ResManager.loadKDString("操作成功。", "TaxInfoConstant_0", "taxc-tctb-formplugin", new Object[0]);
        }
        // Keys are matched exactly and case-sensitively, so "Save" falls through to the default
        // and gets the generic text, not the save message.
        switch (operateKey) {
            case "save":
                return ResManager.loadKDString("保存成功。", "TaxInfoConstant_1", "taxc-tctb-formplugin", new Object[0]);
            case "submit":
                return ResManager.loadKDString("提交成功。", "TaxInfoConstant_2", "taxc-tctb-formplugin", new Object[0]);
            case "unsubmit":
                return ResManager.loadKDString("撤销成功。", "TaxInfoConstant_3", "taxc-tctb-formplugin", new Object[0]);
            case "audit":
                return ResManager.loadKDString("审核成功。", "TaxInfoConstant_4", "taxc-tctb-formplugin", new Object[0]);
            case "unaudit":
                return ResManager.loadKDString("反审核成功。", "TaxInfoConstant_5", "taxc-tctb-formplugin", new Object[0]);
            case "delete":
                return ResManager.loadKDString("删除成功。", "TaxInfoConstant_6", "taxc-tctb-formplugin", new Object[0]);
            // Uses the same resource key, TaxInfoConstant_0, as the null case, so both paths show
            // the same translated text.
            default:
                return ResManager.loadKDString("操作成功。", "TaxInfoConstant_0", "taxc-tctb-formplugin", new Object[0]);
        }
    }
}
