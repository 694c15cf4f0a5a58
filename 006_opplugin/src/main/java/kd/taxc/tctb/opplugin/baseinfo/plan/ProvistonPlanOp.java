/*
 * Validates provision plans on save with three validators, registered in this order: field-value
 * rules, a guard against overriding system-preset plans during import, and the shared
 * ProvisionUniqueValidator. onPreparePropertys first makes the platform load the listed plan
 * fields, so these validators can read nested tax system, tax type and area values. The
 * field-value validator walks a fixed chain for each entity: plan use to tax system, then tax
 * area, then tax type, then the configuration looked up from those three codes. It stops at the
 * first failure, so each entity gets at most one error from it.
 */
package kd.taxc.tctb.opplugin.baseinfo.plan;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxarea.TaxcAreaDataServiceHelper;
import kd.taxc.common.util.DateUtils;
import kd.taxc.tctb.business.enums.provision.TaxPlanCfgEnum;
import kd.taxc.tctb.business.provision.ProvisionPlanBusiness;

/**
 * 计提方案保存Op
 */
public class ProvistonPlanOp extends AbstractOperationServicePlugIn {
    private static final String[] TAX_TYPE = {"007","008","009"};
    private static final String[] keys = new String[]{"taxsystem.id","taxsystem.number","taxsystem.name","taxsystem.countryid",
            "taxtype.id","taxtype.number","taxtype.name","taxarea.id","taxarea.number","taxarea.name",
            "systemset","isdimprovision","provisiondimension","businessdimension","businessdimension.fbasedataid","planuse",
            "enable","startdate","enddate","cycle","booktype"};

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Same field list as the enable operation; a field left out here would not be loaded for
        // the entities the validators receive.
        e.getFieldKeys().addAll(Arrays.asList(keys));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(getFildValueCheckValidator());
        e.getValidators().add(getFildBusinessCheckValidator());
        e.getValidators().add(new ProvisionUniqueValidator());
    }

    private AbstractValidator getFildBusinessCheckValidator(){
        return new AbstractValidator() {
            @Override
            public void validate() {
                // Without an importtype option variable the whole check is skipped, so the preset
                // guard applies only to operations that pass that variable.
                Map<String, String> vas = this.getOption().getVariables();
                if(!vas.containsKey("importtype")){
                    return;
                }else {
                    for (ExtendedDataEntity dataEntity : this.dataEntities) {
                        DynamicObject currobj = dataEntity.getDataEntity();
                        // Only the values override and overridenew trigger the lookup, and any
                        // other importtype value lets the entity pass; both comparisons are
                        // case-sensitive.
                        if("override".equals(vas.get("importtype"))||"overridenew".equals(vas.get("importtype"))) {
                            //系统预设的数据不可修改
                            String number = currobj.getString("number");
                            // Looks up the stored plan by the incoming number, one query per
                            // entity; a null result means no stored plan has that number, so
                            // nothing is blocked.
                            DynamicObject dyn = BusinessDataServiceHelper.loadSingle("itp_proviston_plan", "systemset",
                                    new QFilter[]{new QFilter("number", "=", number)});
                            // systemset is compared to "1" ignoring case, so only a stored plan
                            // carrying that flag is rejected.
                            if(dyn!=null&&"1".equalsIgnoreCase(dyn.getString("systemset"))){
                                addFatalErrorMessage(dataEntity,
                                        ResManager.loadKDString("系统预设的数据不允许修改", "ProvistonPlanOp_4","taxc-tctb-opplugin"));
                            }
                        }
                    }
                }
            }
        };
    }

    private AbstractValidator getFildValueCheckValidator(){
        return new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject plan = dataEntity.getDataEntity();
                    String planuseCode = plan.getString("planuse");
                    // Resolved up front because the error messages in the chain that follows name
                    // the plan use.
                    String planuseName = getPlanuseName(planuseCode);
                    String taxsysCode = plan.getString("taxsystem.number");
                    String taxsysName = plan.getString("taxsystem.name");
                    String taxtypeCode = plan.getString("taxtype.number");
                    String taxtypeName = plan.getString("taxtype.name");
                    //校验1: 方案用途下是否存在该税收制度
                    if(!checkTaxtsysAvailable(planuseCode,taxsysCode)){
                        addFatalErrorMessage(dataEntity,String.format(ResManager.loadKDString("方案用途%1$s下不存在可用的税收制度：%2$s",
                                "ProvistonPlanOp_14", "taxc-tctb-opplugin",new Object[0]),planuseName,taxsysName));
                    }else{
                        DynamicObject taxsys = plan.getDynamicObject("taxsystem");
                        DynamicObject taxarea = plan.getDynamicObject("taxarea");
                        //校验2：税收制度所属国家下是否存在该税收辖区
                        if(!checkTaxAreaAvailable(taxsys,taxarea)){
                            addFatalErrorMessage(dataEntity,String.format(ResManager.loadKDString("税收制度%1$s下不存在可用的税收辖区：%2$s",
                                    "ProvistonPlanOp_1", "taxc-tctb-opplugin",new Object[0]),taxsysName,taxarea.get("name")));
                        }else if(!checkTaxtypeAvailable(planuseCode,taxsysCode,taxtypeCode)){//校验3：方案用途、税收制度下是否存在该税种
                            addFatalErrorMessage(dataEntity,String.format(ResManager.loadKDString("方案用途%1$s下税收制度%2$s下不存在可用的税种：%3$s",
                                    "ProvistonPlanOp_2", "taxc-tctb-opplugin",new Object[0]),planuseName,taxsysName,taxtypeName));
                        }else{
                            TaxPlanCfgEnum taxplanCfg = TaxPlanCfgEnum.valueOf(planuseCode, taxsysCode, taxtypeCode);
                            //计税周期
                            boolean[] cycleCfg = ProvisionPlanBusiness.cycleCfg(taxplanCfg);
                            // When cycleCfg[0] is false the cycle field must be blank; when it is
                            // true any value, including blank, passes here.
                            if(!cycleCfg[0]&&StringUtils.isNotBlank(plan.getString("cycle"))){
                                addFatalErrorMessage(dataEntity,String.format(ResManager.loadKDString("方案用途%1$s下税种%2$s下不允许录入计税周期",
                                        "ProvistonPlanOp_15", "taxc-tctb-opplugin",new Object[0]),planuseName,taxtypeName));
                                //是否分维度计提
                            }else{
                                boolean[] isdimprovisionCfg = ProvisionPlanBusiness.isdimprovisionCfg(taxplanCfg);
                                boolean isdimprovision = plan.getBoolean("isdimprovision");
                                boolean checkdim = true;
                                // If isdimprovisionCfg[0] is false the flag must be false. If [0]
                                // is true and [1] is false, the flag must equal [2]. If both are
                                // true, either value passes. For example, flags true,false,true
                                // reject a plan whose isdimprovision is false.
                                if(!isdimprovisionCfg[0]&&isdimprovision){
                                    checkdim = false;
                                }else if(isdimprovisionCfg[0]&&!isdimprovisionCfg[1]&&!(isdimprovisionCfg[2]==isdimprovision)){
                                    checkdim = false;
                                }
                                if(!checkdim){
                                    addFatalErrorMessage(dataEntity,String.format(ResManager.loadKDString("方案用途%1$s下税种%2$s下分维度计税录入值不正确",
                                            "ProvistonPlanOp_16", "taxc-tctb-opplugin",new Object[0]),planuseName,taxtypeName));
                                    //是否满足有效期起止需求
                                }else{
                                    Date startdate = plan.getDate("startdate");
                                    Date enddate = plan.getDate("enddate");
                                    // The start date is valid only if its formatted string equals
                                    // the first day of its month, so a start on the 15th fails
                                    // while the 1st passes.
                                    if(!DateUtils.format(startdate).equalsIgnoreCase(DateUtils.getFirstDateOfMonthStr(startdate,"yyyy-MM-dd"))){
                                        addFatalErrorMessage(dataEntity,ResManager.loadKDString("有效期起需为月初1号。",
                                                "ProvistonPlanOp_11", "taxc-tctb-opplugin",new Object[0]));
                                    }else if(Objects.nonNull(enddate)){
                                        // Same string comparison against the last day of the
                                        // month, so an end on the 30th of a 31-day month fails.
                                        if(!DateUtils.format(enddate).equalsIgnoreCase(DateUtils.getLastDateOfMonthStr(enddate,"yyyy-MM-dd"))){
                                            addFatalErrorMessage(dataEntity,ResManager.loadKDString("有效期止需为月末最后1天。",
                                                    "ProvistonPlanOp_12", "taxc-tctb-opplugin",new Object[0]));
                                        }else if(startdate.compareTo(enddate)>0){
                                            addFatalErrorMessage(dataEntity,ResManager.loadKDString("有效期起不能大于有效期止。",
                                                    "ProvistonPlanOp_13", "taxc-tctb-opplugin",new Object[0]));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Fails only when the tax system has a country, the area service returns a non-empty list for
     * it, and the area's id is not among the group.id values of those entries, not their own ids.
     * A null tax system, null country, null result or empty list all count as available.
     */
    private boolean checkTaxAreaAvailable(DynamicObject taxsys,DynamicObject taxarea){
        if(taxsys!=null&&taxsys.getDynamicObject("countryid")!=null){
            DynamicObject country = taxsys.getDynamicObject("countryid");
            TaxResult<List<DynamicObject>> listTaxResult = TaxcAreaDataServiceHelper.loadTaxcAreaByCountryId(country.getLong("id"));
            if(listTaxResult!=null&&!CollectionUtils.isEmpty(listTaxResult.getData())){
                List<Long> areaGroupIds = listTaxResult.getData().stream().map(o -> o.getLong("group.id")).collect(Collectors.toList());
                if(!areaGroupIds.contains(taxarea.getLong("id"))){
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * True when ProvisionPlanBusiness lists this code among the usable tax systems for the plan
     * use, compared with equals on each listed item.
     */
    private boolean checkTaxtsysAvailable(String planuseCode,String checkTaxsyssCode){
        Optional op = ProvisionPlanBusiness.getUsabaleTaxsys(planuseCode).stream().filter(item -> item.equals(checkTaxsyssCode)).findFirst();
        return op.isPresent();
    }
    /**
     * Same membership test, applied to the tax types usable under the given plan use and tax
     * system.
     */
    private boolean checkTaxtypeAvailable(String planuseCode,String taxsysCode, String checkTaxtypeCode){
        Optional op = ProvisionPlanBusiness.getUsabaleTaxtype(planuseCode,taxsysCode).stream().filter(item -> item.equals(checkTaxtypeCode)).findFirst();
        return op.isPresent();
    }
    /**
     * Matches the digits 1 and 2 anywhere in the code. A code such as "1,2" gets the combined
     * name, "1" or "2" alone gets its single name, and a code with neither returns an empty
     * string.
     */
    private String getPlanuseName(String planuseCode){
        String planuseName = "";
        if(planuseCode.contains("1") && planuseCode.contains("2")){
            planuseName =  ResManager.loadKDString("税金计提；纳税申报", "ProvistonPlanOp_17","taxc-tctb-opplugin");
        }else if(planuseCode.contains("1")){
            planuseName = ResManager.loadKDString("税金计提", "ProvistonPlanOp_18","taxc-tctb-opplugin");
        }else if(planuseCode.contains("2")){
            planuseName = ResManager.loadKDString("纳税申报", "ProvistonPlanOp_19","taxc-tctb-opplugin");
        }
        return planuseName;
    }

}
