/*
 * Registers two validators for saving tax plans. The first is a field check that the validity
 * start is the first day of a month and the end is the last day of a month and later than the
 * start. The second is the uniqueness check in save mode. The available plans are loaded once per
 * registration and passed to the uniqueness check.
 */
package kd.taxc.tctb.opplugin.taxplan;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.common.util.DateUtils;
import kd.taxc.tctb.business.taxplan.TaxcPlanBusiness;

public class TaxPlanSaveOp extends AbstractOperationServicePlugIn  {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        List<DynamicObject> alreadyExistList = Arrays.asList(TaxcPlanBusiness.loadAllAvaliable());
        // 保存字段校验
        e.addValidator(getFieldValidate(alreadyExistList));
        // 保存时校验是否重复
        e.addValidator(new TaxPlanUniqueValidator(alreadyExistList, TaxPlanUniqueValidator.OP_SAVE));
    }


    private AbstractValidator getFieldValidate(List<DynamicObject> alreadyExist) {
        return new AbstractValidator() {

            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntitie : dataEntities) {
                    DynamicObject dyn = dataEntitie.getDataEntity();
                    Date startDate = dyn.getDate("startdate");
                    Date endDate = dyn.getDate("enddate");
                    // Null dates skip their checks. A start on the 15th fails because it differs
                    // from the first day of its month.
                    if (startDate != null && !sameDay(startDate, DateUtils.getFirstDateOfMonth(startDate))) {
                        this.addErrorMessage(dataEntitie, ResManager.loadKDString("有效期起只能选择月初1号。", "TaxPlanSaveOp_0",
                            "taxc-tctb-opplugin", new Object[0]));
                    }
                    // The end-before-start test runs only when the end is a month end: start 1 Mar
                    // with end 31 Jan reports TaxPlanSaveOp_2, while an end of 15 Jan reports only
                    // TaxPlanSaveOp_1.
                    if (endDate != null) {
                        if (!sameDay(endDate, DateUtils.getLastDateOfMonth(endDate))) {
                            this.addErrorMessage(dataEntitie, ResManager.loadKDString("有效期止只能选择月末最后1天。", "TaxPlanSaveOp_1",
                                    "taxc-tctb-opplugin", new Object[0]));
                        }else if (startDate != null && !endDate.after(startDate)) {
                            this.addErrorMessage(dataEntitie, ResManager.loadKDString("有效期止不能小于有效期起。", "TaxPlanSaveOp_2",
                                    "taxc-tctb-opplugin", new Object[0]));
                        }
                    }

                }
            }
        };
    }


    /**
     * Dates count as the same day when their DateUtils.format strings match; a null on either side
     * never does.
     */
    private boolean sameDay(Date day1, Date day2) {
        if (day1 == null || day2 == null) {
            return false;
        } else {
            return DateUtils.format(day1).equals(DateUtils.format(day2));
        }
    }
}
