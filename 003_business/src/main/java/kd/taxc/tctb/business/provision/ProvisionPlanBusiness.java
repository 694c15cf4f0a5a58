/*
 * Looks up tax plans and splits them into provision plans and payment plans through
 * checkPlanUseMulti. It also compares two plans for matching dimensions and overlapping date
 * ranges. Organisation-based queries go through share plans: the organisations' share plans are
 * loaded, the plan ids in their rule rows are collected and loaded, and the result is narrowed to
 * payment plans of the given tax types. specifiedSharing appends plans as rule rows to share plans
 * and saves them. Two config methods turn a TaxPlanCfgEnum into three-flag arrays for form fields.
 */
package kd.taxc.tctb.business.provision;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.business.tctb.provision.ProvisionSharePlanService;
import kd.taxc.common.util.DynamicObjectUtils;
import kd.taxc.common.util.DateUtils;
import kd.taxc.tctb.business.enums.provision.TaxPlanCfgEnum;
import kd.taxc.tctb.business.shareplan.ProvisionSharePlanBusiness;
import kd.taxc.tctb.business.shareplan.ProvisionSharePlanDao;

public class ProvisionPlanBusiness {
    /**
     * Fields compared with matchMultiSelectFiled in matchDimension.
     */
    public final static String[] multiSelectKey = {"planuse","provisiondimension","booktype"};
    /**
     * Fields that must each pass matchFiled in matchDimension.
     */
    public final static String[] checkKey = {"taxsystem","taxtype","taxarea","cycle","isdimprovision","businessdimension"};
    /**
     * Narrower field set that matchFiled checks for share plans; unlike matchDimension, cycle and
     * the dimension fields are not compared.
     */
    public static final String[] checkShareKey = {"taxsystem","taxtype","taxarea"};



    /**
     * 查询适用机构的计提方案
     */
    public static DynamicObject queryOneProvisionPlan(Long taxationsysId, Long categoryId, Long taxareaId){
        // loadPlanByTaxInfo adds a filter only for non-null arguments and always keeps enabled
        // plans, so null arguments widen the search.
        DynamicObject[] dyns = ProvisionPlanDao.loadPlanByTaxInfo(taxationsysId, categoryId, taxareaId);
        DynamicObject[] jdDyns = filterPlanuse(dyns,true,null);
        // When several provision plans match, the first in loaded order is returned; if none
        // match, the result is null.
        return jdDyns.length > 0 ? jdDyns[0] : null;
    }

    /**
     * 查询适用机构的缴纳方案
     */
    public static DynamicObject queryOneTaxPlan(Long taxationsysId, Long categoryId, Long taxareaId){
        DynamicObject[] dyns = ProvisionPlanDao.loadPlanByTaxInfo(taxationsysId, categoryId, taxareaId);
        // Passing (null, true) selects payment plans, the mirror of the (true, null) used for
        // provision plans.
        DynamicObject[] jdDyns = filterPlanuse(dyns,null,true);
        return jdDyns.length > 0 ? jdDyns[0] : null;
    }


    /**
     * 查询适用机构的计提方案
     */
    public static DynamicObject[] queryProvisionPlan(Long taxationsysId, Long categoryId, Long taxareaId){
        DynamicObject[] dyns = ProvisionPlanDao.loadPlanByTaxInfo(taxationsysId, categoryId, taxareaId);
        return filterPlanuse(dyns,true,null);
    }

    /**
     * 查询适用机构的缴纳方案
     */
    public static DynamicObject[] queryTaxPlan(Long taxationsysId, Long categoryId, Long taxareaId){
        DynamicObject[] dyns = ProvisionPlanDao.loadPlanByTaxInfo(taxationsysId, categoryId, taxareaId);
        return filterPlanuse(dyns,null,true);
    }







    /**
     * Returns all plans with the given ids, whatever their use, with the full plan field list. The
     * provision and payment variants below apply filterPlanuse to the same load.
     */
    public static DynamicObject[] queryPlanByIds(List<Long> ids){
        String fieId = "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,taxsystem,taxtype,systemset,cycle,method,taxarea,booktype,isdimprovision,provisiondimension,businessdimension,startdate,enddate,planuse";
        DynamicObject[] dyns =  ProvisionPlanDao.queryPlanByIds(ids,fieId);

        return dyns;
    }
    public static DynamicObject[] queryProvisionPlanByIds(List<Long> ids){
        String fieId = "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,taxsystem,taxtype,systemset,cycle,method,taxarea,booktype,isdimprovision,provisiondimension,businessdimension,startdate,enddate,planuse";
        DynamicObject[] dyns =  ProvisionPlanDao.queryPlanByIds(ids,fieId);

        return filterPlanuse(dyns,true,null);
    }
    public static DynamicObject[] queryTaxPlanByIds(List<Long> ids){
        String fieId = "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,taxsystem,taxtype,systemset,cycle,method,taxarea,booktype,isdimprovision,provisiondimension,businessdimension,startdate,enddate,planuse";
        DynamicObject[] dyns =  ProvisionPlanDao.queryPlanByIds(ids,fieId);

        return filterPlanuse(dyns,null,true);
    }

    /**
     * 判断时间重叠 true 重叠
     * @param o1
     * @param o2
     */
    public static boolean hasDateDuplicate(DynamicObject o1, DynamicObject o2){
        // Raw dates are compared here, without the day-start and day-end normalisation that
        // matchTimeCover applies.
        Date beginTime = o1.getDate("startdate");
        Date endTime = o1.getDate("enddate");
        Date startDate = o2.getDate("startdate");
        Date endDate = o2.getDate("enddate");
        Date[] date =  DateUtils.getIntersectionDate(beginTime,endTime,startDate,endDate);
        // Overlap means getIntersectionDate returned a non-null, non-empty array.
        if (date!=null && date.length>0){
            return true;
        }
        return false;
    }

    public static  DynamicObject[] queryProvisionPlanByDims(Set<Long> taxsystemIds,Set<Long> taxtypeIds, Set<Long> taxareaIds){
        // A plan must match one id from each set at once, because the Dao joins the three
        // in-filters with and.
        DynamicObject[] dyns = ProvisionPlanDao.queryPlanByDims(taxsystemIds,taxtypeIds,taxareaIds,"id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,taxsystem,taxtype,systemset,cycle,method,taxarea,booktype,isdimprovision,provisiondimension,businessdimension,startdate,enddate,planuse");
        return filterPlanuse(dyns,true,null);
    }
    public static  DynamicObject[] queryTaxPlanByDims(Set<Long> taxsystemIds,Set<Long> taxtypeIds, Set<Long> taxareaIds){
        DynamicObject[] dyns = ProvisionPlanDao.queryPlanByDims(taxsystemIds,taxtypeIds,taxareaIds,"id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,taxsystem,taxtype,systemset,cycle,method,taxarea,booktype,isdimprovision,provisiondimension,businessdimension,startdate,enddate,planuse");
        return filterPlanuse(dyns,null,true);
    }


    public static  OperationResult specifiedSharing( List<Long> sharePlanIds, List<Long> planIds){
        // Every loaded share plan receives a rule row for every loaded plan, so two share plans
        // and three plans give six new rows.
        DynamicObject[] shardingPlans = ProvisionSharePlanBusiness.querySharePlanByIds(sharePlanIds);
        DynamicObject[] plans = queryPlanByIds(planIds);
        Stream.of(shardingPlans).forEach(shardingPlan -> {
            DynamicObjectCollection ruleCollection = shardingPlan.getDynamicObjectCollection("ruleentity");
            Stream.of(plans).forEach(o->{
                // addNew has already appended the row, so size()-1 is its zero-based position. A
                // collection that held three rows gives the new row seq 3.
                DynamicObject dynamicObject = ruleCollection.addNew();
                dynamicObject.set("seq",ruleCollection.size()-1);
                dynamicObject.set("rule",o);
            });
        });
        // All modified share plans are saved in one "save" operation on tctb_jtfa_shareplan. Its
        // result, including any failures, is returned to the caller without being checked here.
        OperationResult operationResult=OperationServiceHelper.executeOperate("save","tctb_jtfa_shareplan", shardingPlans, OperateOption.create());
        return operationResult;
    }

    public static Collection<String> getUsabaleTaxsys(String planuseCode){
        List<TaxPlanCfgEnum> list = TaxPlanCfgEnum.getByPlanuse(planuseCode);
        // The set removes repeated tax-system codes from the enum entries; the order of the
        // returned codes is not defined.
        Set<String> taxsysCodes = new HashSet<>(8);
        list.forEach(item -> taxsysCodes.add(item.getTaxsysCode()));
        return taxsysCodes;
    }
    public static Collection<String> getUsabaleTaxtype(String planuseCode,String taxsysCode){
        List<TaxPlanCfgEnum> list = TaxPlanCfgEnum.getByPlanuseAndTaxsys(planuseCode,taxsysCode);
        Set<String> taxsysTypes = new HashSet<>(8);
        list.forEach(item -> taxsysTypes.add(item.getTaxtypeCode()));
        return taxsysTypes;
    }
    /**
     * Plan use is tested first with coverMultiSelectFiled, then each share key, then date overlap;
     * the first failing check returns false.
     */
    public static boolean matchDimensionShare(DynamicObject dyn1,DynamicObject dyn2){
        // 方案用途
        if (!DynamicObjectUtils.coverMultiSelectFiled(dyn1,dyn2,"planuse")){
            return false;
        }
        for (String k : checkShareKey){
            if (!DynamicObjectUtils.matchFiled(dyn1,dyn2,k)){
                return false;
            }
        }
        // 时间范围 不相等是需要判定重叠
        if (!matchTimeCover(dyn1, dyn2)){
            return false;
        }

        return true;
    }
    /**
     * True only when every multi-select field, every check field and the date range all match,
     * checked in that order with early return.
     */
    public static boolean matchDimension(DynamicObject dyn1,DynamicObject dyn2){
        for (String k : multiSelectKey){
            if (!DynamicObjectUtils.matchMultiSelectFiled(dyn1,dyn2,k)){
                return false;
            }
        }
        for (String k : checkKey){
            if (!DynamicObjectUtils.matchFiled(dyn1,dyn2,k)){
                return false;
            }
        }
        // 时间范围 不相等是需要判定重叠
        if (!matchTimeCover(dyn1, dyn2)){
            return false;
        }
        return true;

    }

    private static boolean matchTimeCover(DynamicObject dyn1, DynamicObject dyn2) {
        Date s1 = dyn1.getDate("startdate");
        Date e1 = dyn1.getDate("enddate");
        // The start moves to the first moment of its day and a non-null end moves to the last
        // moment of its day, so both ranges cover whole days before getIntersectionDate compares
        // them. A null end is passed on unchanged.
        s1 = DateUtils.getDayFirst(s1);
        if (e1 != null){
            e1 = DateUtils.getDayLast(e1);
        }
        Date s2 = dyn2.getDate("startdate");
        Date e2 = dyn2.getDate("enddate");
        s2 = DateUtils.getDayFirst(s2);
        if (e2 != null){
            e2 = DateUtils.getDayLast(e2);
        }
        // Any non-null intersection counts here, whereas hasDateDuplicate also rejects an empty
        // array.
        if (DateUtils.getIntersectionDate(s1,e1,s2,e2) != null ){
           return true;
        }
        return false;
    }

    public static boolean checkPlanUseMulti(DynamicObject dyn, Boolean jt, Boolean js){
        return ProvisionSharePlanService.checkPlanUseMulti(dyn,jt,js);
    }

    /**
     * Keeps the entries for which checkPlanUseMulti accepts the given jt and js flags, preserving
     * input order; an empty input gives an empty array.
     */
    private static DynamicObject[] filterPlanuse(DynamicObject[] dyns,Boolean jt, Boolean js){
        List<DynamicObject> list = new ArrayList<>(dyns.length);
        for (DynamicObject dyn :dyns){
            if (checkPlanUseMulti(dyn,jt,js)){
                list.add(dyn);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }
    private static DynamicObject[] filterTaxCategory(DynamicObject[] dyns, List<Long> taxTypeIds){
        List<DynamicObject> list = new ArrayList<>(dyns.length);
        for (DynamicObject dyn :dyns){
            // List.contains compares the Long id by equals, so it matches by value.
            Long taxType = dyn.getLong("taxtype.id");
            if (taxTypeIds.contains(taxType)){
                list.add(dyn);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }
    private static DynamicObject[] filterTaxDimension(DynamicObject[] dyns, Boolean orgDim, Boolean businessDim){
        List<DynamicObject> list = new ArrayList<>(dyns.length);
        for (DynamicObject dyn :dyns){
            String dim = dyn.getString("provisiondimension");
            boolean b1 = true;
            boolean b2 = true;
            // A plan with no dimension value passes both tests and is kept. A null flag skips its
            // test; true requires the substring and false requires its absence. For
            // "accountorg,businessdimension", (true, null) keeps the plan and (false, null) drops
            // it.
            if (dim != null){
                if (orgDim!= null){
                    b1 =  orgDim ? dim.contains("accountorg") : !dim.contains("accountorg");
                }
                if (businessDim!= null){
                    b2 =  businessDim ? dim.contains("businessdimension") : !dim.contains("businessdimension");
                }
            }
            if (b1&&b2){
                list.add(dyn);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static List<DynamicObject> queryTaxPlanByOrgIdAndTaxcategorys(Long orgId, List<Long> taxCategoryIds){
        List<Long> orgIds = new ArrayList<>(2);
        orgIds.add(orgId);

        // Share plans are loaded with their rule and organisation entries, including the rule plan
        // fields from which each rule's id is read.
        String shareRule="id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,ruleentity,orgentity,ruleentity.seq,ruleentity.rule,ruleentity.rule.taxsystem,ruleentity.rule.taxtype,ruleentity.rule.number,ruleentity.rule.cycle,ruleentity.rule.taxarea,ruleentity.rule.booktype,ruleentity.rule.isdimprovision,ruleentity.rule.enable,ruleentity.rule.provisiondimension,ruleentity.rule.businessdimension,ruleentity.rule.businessdimension.fbasedataid.id,ruleentity.rule.startdate,ruleentity.rule.enddate,ruleentity.rule.planuse,orgentity.seq,orgentity.org";
        DynamicObject[] shares = ProvisionSharePlanDao.querySharePlanByOrgIds(orgIds,shareRule);

        // Ids from all share plans are merged into one set, so a plan shared to the organisation
        // more than once is loaded only once.
        Set<Long> planIds = getPlanIdsFromShare(shares);
        String planRule = "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,entryentity,taxorg,accountorg,taxsystem,taxtype,provistonitem,startdate,enddate,entrydate,coins,total,isvoucher,entitytype,entitynumber,voucherno,accountsettype,sourcedrafttype,extend,entryentity.seq,taxarea,planuse,provisiondimension";
        DynamicObject[] plans = ProvisionPlanDao.queryPlanByIds(planIds,planRule);

        // Share rules may also point to provision plans, so only payment plans are kept before the
        // tax-type filter.
        DynamicObject[] jsPlans = filterPlanuse(plans,null,true);

        jsPlans = filterTaxCategory(jsPlans,taxCategoryIds);
        // Arrays.asList returns a fixed-size list backed by the array, so callers cannot add or
        // remove entries.
        return Arrays.asList(jsPlans);
    }

    /**
     * 根据机构，税种信息查询对应的缴纳方案（包含了共享规则）
     * @param orgId
     * @param taxCategoryId
     * @return
     */
    public static List<DynamicObject> queryTaxPlanByOrgIdAndTaxcategory(Long orgId, Long taxCategoryId){
        List<Long> taxTypes = new ArrayList<>(2);
        taxTypes.add(taxCategoryId);
        return queryTaxPlanByOrgIdAndTaxcategorys( orgId, taxTypes);
    }

    /**
     * 判断该机构的缴纳方案是否有按机构纬度，（规则：根据机构，税种信息规划下的缴纳方案是否有按机构纬度的）
     * @param orgId
     * @param taxCategoryId
     * @return
     */
    public static Boolean ifOrgHasOrgDimensionTaxPlan(Long orgId, Long taxCategoryId){
        List<DynamicObject> plans = queryTaxPlanByOrgIdAndTaxcategory(orgId, taxCategoryId);
        // With orgDim true and businessDim null, the result is true if any payment plan has a
        // dimension containing accountorg or has no dimension value at all.
        return filterTaxDimension(plans.toArray(new DynamicObject[0]),true,null).length > 0;
    }
    /**
     * Same pipeline as queryTaxPlanByOrgIdAndTaxcategorys, but share plans of several
     * organisations are gathered and a single tax type is kept.
     */
    public static List<DynamicObject> queryTaxPlanByOrgIdsAndTaxcategory( List<Long> orgIds,Long taxCategoryId){
        String shareRule="id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,ruleentity,orgentity,ruleentity.seq,ruleentity.rule,ruleentity.rule.taxsystem,ruleentity.rule.taxtype,ruleentity.rule.number,ruleentity.rule.cycle,ruleentity.rule.taxarea,ruleentity.rule.booktype,ruleentity.rule.isdimprovision,ruleentity.rule.enable,ruleentity.rule.provisiondimension,ruleentity.rule.businessdimension,ruleentity.rule.businessdimension.fbasedataid.id,ruleentity.rule.startdate,ruleentity.rule.enddate,ruleentity.rule.planuse,orgentity.seq,orgentity.org";
        DynamicObject[] shares = ProvisionSharePlanDao.querySharePlanByOrgIds(orgIds,shareRule);

        Set<Long> planIds = getPlanIdsFromShare(shares);
        String planRule = "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,entryentity,taxorg,accountorg,taxsystem,taxtype,provistonitem,startdate,enddate,entrydate,coins,total,isvoucher,entitytype,entitynumber,voucherno,accountsettype,sourcedrafttype,extend,entryentity.seq,taxarea,planuse,provisiondimension";
        DynamicObject[] plans = ProvisionPlanDao.queryPlanByIds(planIds,planRule);

        DynamicObject[] jsPlans = filterPlanuse(plans,null,true);
        List<Long> taxCategoryIds = new ArrayList<>(2);
        taxCategoryIds.add(taxCategoryId);
        jsPlans = filterTaxCategory(jsPlans,taxCategoryIds);
        return Arrays.asList(jsPlans);
    }

    private static Set<Long> getPlanIdsFromShare(DynamicObject share){
       // Reads the referenced plan id from each rule row; repeated ids collapse in the set.
       return share.getDynamicObjectCollection("ruleentity").stream().map(dyn ->dyn.getDynamicObject("rule").getLong("id")).collect(Collectors.toSet());
    }
    private static Set<Long> getPlanIdsFromShare(DynamicObject[] shares){
        Set<Long> s = new HashSet<>(8);
        for (DynamicObject share : shares){
            s.addAll(getPlanIdsFromShare(share));
        }
        return s;
    }

    public static boolean[] isdimprovisionCfg(TaxPlanCfgEnum cfgEnum) {
        // A null config gives all three flags false.
        if (cfgEnum == null){
            return new boolean[]{false,false,false};
        }
        TaxPlanCfgEnum[] showEditClose = {TaxPlanCfgEnum.JT_001_001, TaxPlanCfgEnum.JT_001_008, TaxPlanCfgEnum.JT_001_007, TaxPlanCfgEnum.JT_001_009, TaxPlanCfgEnum.JT_001_018};
        // The five listed JT constants get {true, true, false} and the five listed JS/JTJS
        // constants get {true, false, true}; every other constant gets all false.
        if (Arrays.asList(showEditClose).contains(cfgEnum)){
            // 显示必填关闭
            return new boolean[]{true,true,false};
        }
        TaxPlanCfgEnum[] showNoEditOpen = {TaxPlanCfgEnum.JS_001_001, TaxPlanCfgEnum.JS_001_007, TaxPlanCfgEnum.JS_001_009, TaxPlanCfgEnum.JS_001_011,TaxPlanCfgEnum.JTJS_001_001};
        if (Arrays.asList(showNoEditOpen).contains(cfgEnum)){
            // 显示非必填可勾选
            return new boolean[]{true,false,true};
        }

        // 不显示
        return new boolean[]{false,false,false};
    }

    // 是否可编辑，是否显示部分验证，是否显示
    public static boolean[] cycleCfg(TaxPlanCfgEnum cfgEnum) {
        // A null config and the three listed JS constants get all false; every other constant gets
        // all true.
        if (cfgEnum == null){
            return new boolean[]{false,false,false};
        }
        TaxPlanCfgEnum[] showEditClose = {TaxPlanCfgEnum.JS_001_007, TaxPlanCfgEnum.JS_001_009, TaxPlanCfgEnum.JS_001_011};
        if (Arrays.asList(showEditClose).contains(cfgEnum)){
            // 不可编辑
            return new boolean[]{false,false,false};
        }

        return new boolean[]{true,true,true};
    }
}
