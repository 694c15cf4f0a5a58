/*
 * Runs after each save transaction of tax-main records. It reads the operation variable
 * taxtypechange, then for every saved record passes its categoryentryentity rows to
 * UpgradeUtil.executeInitSyncTask. It also passes that value and the record's id to
 * TaxVersionUtil.saveTsateTaxLastVersion.
 */
package kd.taxc.tctb.opplugin.org;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.taxc.tctb.business.taxmain.util.TaxVersionUtil;
import kd.taxc.tctb.business.util.UpgradeUtil;

/**
 * 纳税主体保存：记录税种卡片的变更期间，并为有变化的税种（taxtypechange）保存新版本
 */
public class TaxMainSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        RefObject<String> taxtypechange = new RefObject<>();
        // The variable is read once outside the loop, so every record of one save gets the same
        // taxtypechange value.
        this.getOption().tryGetVariableValue("taxtypechange", taxtypechange);
        for (DynamicObject taxMain : e.getDataEntities()) {
            UpgradeUtil.executeInitSyncTask(taxMain.getDynamicObjectCollection("categoryentryentity"));
            TaxVersionUtil.saveTsateTaxLastVersion(taxtypechange.getValue(), taxMain.getLong("id"));
        }
    }
}
