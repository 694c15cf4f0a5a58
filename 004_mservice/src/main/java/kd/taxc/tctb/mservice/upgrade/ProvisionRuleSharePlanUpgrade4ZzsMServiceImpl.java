/*
 * Narrows the parent share-plan upgrade to a single preset plan, numbered JTGZFA-0001_S and named
 * as a localized string. The plan covers four base tax categories under the CHN taxation system.
 */
package kd.taxc.tctb.mservice.upgrade;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;

public class ProvisionRuleSharePlanUpgrade4ZzsMServiceImpl extends ProvisionRuleSharePlanUpgradeMServiceImpl {
    @Override
    protected List<ProvisionRuleUpgradeCondition> getUpgradeConditions() {
        ProvisionRuleUpgradeCondition upgradeCondition = new ProvisionRuleUpgradeCondition();
        upgradeCondition.setNumber("JTGZFA-0001_S");
        upgradeCondition.setName(ResManager.loadKDString("增值税预设方案", "ProvisionRuleSharePlanUpgrade4ZzsMServiceImpl_0", "taxc-tctb-mservice"));
        // The list order follows Arrays.asList; the returned condition list always holds exactly
        // this one entry.
        upgradeCondition.setTaxtype(Arrays.asList(BaseTaxCategory.ZZS, BaseTaxCategory.CSWHJSS, BaseTaxCategory.JYFFJ, BaseTaxCategory.DFJYFFJ));
        upgradeCondition.setTaxsystem(Collections.singletonList(TaxationsysMappingEnum.CHN.getId()));
        return Collections.singletonList(upgradeCondition);
    }
}
