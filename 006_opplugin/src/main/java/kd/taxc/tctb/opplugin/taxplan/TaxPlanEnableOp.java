/*
 * Registers the uniqueness check for the enable operation, comparing the records being enabled
 * against the tax plans that TaxcPlanBusiness.loadAllAvaliable returns as available.
 */
package kd.taxc.tctb.opplugin.taxplan;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.taxc.tctb.business.taxplan.TaxcPlanBusiness;

public class TaxPlanEnableOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        List<DynamicObject> alreadyExistList = Arrays.asList(TaxcPlanBusiness.loadAllAvaliable());
        e.addValidator(new TaxPlanUniqueValidator(alreadyExistList, TaxPlanUniqueValidator.OP_ENABLE));
    }
}
