/*
 * Supplies the localized display names of five taxes and surcharges, plus the queue name used for
 * provision bill status messages. Each getter resolves its text through ResManager on every call,
 * using a fixed resource key in the taxc-tctb-common project, so no name is fixed when the class
 * loads.
 */
package kd.taxc.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 税种名称常量
 */
public class TaxConstant {

    /**
     * 计提单审核、反审核的状态变更消息队列
     */
    public static final String PROVISION_TAXES_STATUS_QUEUE = "kd.taxc.tctb.provision_taxes_status";

    private TaxConstant() {
    }

    /**
     * 城市维护建设税
     */
    public static String getCswhjssName() {
        // The Chinese literal is the default text; the key TaxConstant_0 is what the lookup uses
        // to find its translation.
        return ResManager.loadKDString("城市维护建设税", "TaxConstant_0", "taxc-tctb-common", new Object[0]);
    }

    /**
     * 教育费附加
     */
    public static String getJyffjName() {
        return ResManager.loadKDString("教育费附加", "TaxConstant_1", "taxc-tctb-common", new Object[0]);
    }

    /**
     * 地方教育附加
     */
    public static String getDfjyffjName() {
        return ResManager.loadKDString("地方教育附加", "TaxConstant_2", "taxc-tctb-common", new Object[0]);
    }

    /**
     * 房产税
     */
    public static String getFcsName() {
        return ResManager.loadKDString("房产税", "TaxConstant_3", "taxc-tctb-common", new Object[0]);
    }

    /**
     * 城镇土地使用税
     */
    public static String getCztdsysName() {
        return ResManager.loadKDString("城镇土地使用税", "TaxConstant_4", "taxc-tctb-common", new Object[0]);
    }
}
