/*
 * Rejects plans in the current operation whose dimensions match another plan: first every enabled
 * plan stored in the database, then the other plans in the same batch. validate loads both lists
 * once, before the loop. It checks each entity against the database list and only tries the batch
 * list if that check passes, so each entity gets at most one of the two errors. The matching
 * itself is left to ProvisionPlanBusiness.matchDimension.
 */
package kd.taxc.tctb.opplugin.baseinfo.plan;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.common.metadata.MetadataUtil;
import kd.taxc.tctb.business.provision.ProvisionPlanBusiness;

/**
 * 计提方案唯一性校验
 * 如果当前的有效期内，已存在相同维度的数据（方案用途、税收制度、税种、税收辖区、计税周期、分维度计提、计税维度、业务维度、账簿类型都相同），
 * 则校验不通过，给出错误提示。
 **/
public class ProvisionUniqueValidator extends AbstractValidator {
    /**
     * Form key used both for the query and for listing every field to load.
     */
    private static final String META_KEY = "itp_proviston_plan";

    @Override
    public void validate() {
        List<DynamicObject> dbAllValibalPlan = getAllUsablePlan();
        List<DynamicObject> tobeCheckedPlan = getAllTobeChecedPlan(dataEntities);
        //与已启用的数据维度相同
        String uniqulErroMsg1 = ResManager.loadKDString("当前有效期内，已存在相同维度的可用数据（方案用途、税收制度、税种、税收辖区、计税周期、分维度计税、计税维度、业务维度、账簿类型都相同）。",
                        "ProvisionUniqueValidator_0","taxc-tctb-opplugin");
        //与本次待处理的其他数据维度相同
        String uniqulErroMsg2 = ResManager.loadKDString("当前有效期内，存在相同维度的待保存数据（方案用途、税收制度、税种、税收辖区、计税周期、分维度计税、计税维度、业务维度、账簿类型都相同）。",
                "ProvisionUniqueValidator_1","taxc-tctb-opplugin");

        for(ExtendedDataEntity dataEntity : this.dataEntities){
            DynamicObject check = dataEntity.getDataEntity();
            boolean dbcheckPass = true;
            for(DynamicObject item:dbAllValibalPlan){
                // The id comparison skips the stored copy of the plan being checked, so
                // re-enabling or re-saving an already enabled plan does not clash with itself.
                if(check.getLong("id") !=item.getLong("id")&&ProvisionPlanBusiness.matchDimension(check,item)) {
                    addFatalErrorMessage(dataEntity,uniqulErroMsg1);
                    dbcheckPass = false;
                    break;
                }
            }

            if(dbcheckPass){
                for(DynamicObject item:tobeCheckedPlan){
                    // Identity comparison is enough here because getAllTobeChecedPlan collects the
                    // very references held by dataEntities, so only the entity itself is skipped.
                    if(check!=item && ProvisionPlanBusiness.matchDimension(check,item)){
                        addFatalErrorMessage(dataEntity,uniqulErroMsg2);
                        break;
                    }
                }
            }
        }
    }

    private List<DynamicObject> getAllTobeChecedPlan(ExtendedDataEntity[] dataEntities){
        return Arrays.stream(dataEntities).map(item->item.getDataEntity()).collect(Collectors.toList());
    }

    private List<DynamicObject> getAllUsablePlan(){
        // Only plans whose enable flag is "1" count as usable, so disabled plans never cause a
        // clash.
        QFilter q = new QFilter("enable","=","1");
        DynamicObject[] dyns = BusinessDataServiceHelper.load(META_KEY, MetadataUtil.getAllFieldToQuery(META_KEY), new QFilter[]{q});
        return Arrays.asList(dyns);
    }

}
