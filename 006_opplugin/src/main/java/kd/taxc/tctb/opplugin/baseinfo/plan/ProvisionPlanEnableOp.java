/*
 * Runs the uniqueness check when plans are enabled. It asks the platform to load the plan fields
 * listed below and registers ProvisionUniqueValidator, which rejects an entity whose dimensions
 * match another usable plan.
 */
package kd.taxc.tctb.opplugin.baseinfo.plan;

import java.util.Arrays;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 计提方案启用校验
 */
public class ProvisionPlanEnableOp extends AbstractOperationServicePlugIn {
    private static final String[] keys = new String[]{"taxsystem.id","taxsystem.number","taxsystem.name","taxsystem.countryid",
            "taxtype.id","taxtype.number","taxtype.name","taxarea.id","taxarea.number","taxarea.name",
            "systemset","isdimprovision","provisiondimension","businessdimension","businessdimension.fbasedataid","planuse",
            "enable","startdate","enddate","cycle","booktype"};

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds these keys to the fields loaded for the operation, so the validator's entities
        // carry nested values such as taxsystem.countryid and businessdimension.fbasedataid.
        e.getFieldKeys().addAll(Arrays.asList(keys));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new ProvisionUniqueValidator());
    }

}
