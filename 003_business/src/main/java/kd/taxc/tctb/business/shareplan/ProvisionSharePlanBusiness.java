/*
 * Gives static entry points for loading share-plan records with the wide field list in ALL_FIELDS,
 * which reaches into each rule entry's rule for tax system, tax type, dates, dimensions and plan
 * use. Each method hands the query to ProvisionSharePlanDao. The provision variants then pass the
 * result through the plan-use filter of the bdtaxr ProvisionSharePlanService with true as the
 * second argument, and the tax variant passes true as the third. The plain query and load methods
 * return the DAO result unfiltered, and the date-range methods add a second bdtaxr filter over
 * orgs, category, tax system and period.
 */
package kd.taxc.tctb.business.shareplan;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;

public class ProvisionSharePlanBusiness {

    /**
     * Passed as the select list to every DAO call in this class, so adding or removing a field
     * changes what all of them request.
     */
    private static final String ALL_FIELDS = "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,ruleentity,orgentity,ruleentity.seq,ruleentity.rule,ruleentity.rule.taxsystem,ruleentity.rule.taxtype,ruleentity.rule.number,ruleentity.rule.cycle,ruleentity.rule.taxarea,ruleentity.rule.booktype,ruleentity.rule.isdimprovision,ruleentity.rule.enable,ruleentity.rule.provisiondimension,ruleentity.rule.businessdimension,ruleentity.rule.businessdimension.fbasedataid.id,ruleentity.rule.startdate,ruleentity.rule.enddate,ruleentity.rule.planuse,orgentity.seq,orgentity.org";

    public static DynamicObject[] querySharePlanByIds(List<Long> ids) {

        return ProvisionSharePlanDao.querySharePlanByIds(ids, ALL_FIELDS);
    }

    public static DynamicObject[] queryProvisionSharePlanByIds(List<Long> ids) {

        DynamicObject[] dyns = ProvisionSharePlanDao.querySharePlanByIds(ids, ALL_FIELDS);
        return filter(dyns, true, null);
    }

    public static DynamicObject querySharePlanById(Long id) {

        return ProvisionSharePlanDao.querySharePlanById(id, ALL_FIELDS);
    }

    public static DynamicObject queryProvisionSharePlanById(Long id) {

        DynamicObject dyn = ProvisionSharePlanDao.querySharePlanById(id, ALL_FIELDS);
        return filter(dyn, true, null);
    }

    public static DynamicObject[] queryProvisionSharePlanByRuleIds(List<Long> ruleIds) {

        DynamicObject[] dyns = ProvisionSharePlanDao.querySharePlanByRuleIds(ruleIds, ALL_FIELDS);
        return filter(dyns, true, null);
    }

    public static DynamicObject[] queryProvisionSharePlanByOrgIds(List<Long> orgIds) {

        DynamicObject[] dyns = ProvisionSharePlanDao.querySharePlanByOrgIds(orgIds, ALL_FIELDS);
        return filter(dyns, true, null);
    }

    /**
     * filterCollection returns nothing, so any filtering has to happen on dyns itself; the same
     * collection instance is returned after that call.
     */
    public static DynamicObjectCollection queryProvisionSharePlanByOrgIdsAndCategoryId(List<Long> orgIds, Long categoryId,
        Long taxationsysId) {
        DynamicObjectCollection dyns =
            ProvisionSharePlanDao.querySharePlanByOrgIdsAndCategoryId(orgIds, categoryId, taxationsysId, ALL_FIELDS);
        filterCollection(dyns, true, null);
        return dyns;
    }

    public static DynamicObject[] loadProvisionSharePlanByOrgIdsAndCategoryId(List<Long> orgIds, Long categoryId,
        Long taxationsysId) {
        DynamicObject[] dyns = loadSharePlanByOrgIdsAndCategoryId(orgIds, categoryId, taxationsysId);
        return filter(dyns, true, null);
    }

    /**
     * Does the same load as the provision variant, but the flags are swapped: null for the second
     * argument and true for the third.
     */
    public static DynamicObject[] loadTaxSharePlanByOrgIdsAndCategoryId(List<Long> orgIds, Long categoryId, Long taxationsysId) {
        DynamicObject[] dyns = loadSharePlanByOrgIdsAndCategoryId(orgIds, categoryId, taxationsysId);
        return filter(dyns, null, true);
    }

    public static DynamicObject[] loadSharePlanByOrgIdsAndCategoryId(List<Long> orgIds, Long categoryId, Long taxationsysId) {

        return ProvisionSharePlanDao.loadSharePlanByOrgIdsAndCategoryId(orgIds, categoryId, taxationsysId, ALL_FIELDS);
    }

    public static List<DynamicObject> queryTaxcOrgByOrgIdAndIsTaxpayer(List<Long> orgIds){

        // A null result, or one that is not successful, yields an empty immutable list instead of
        // null, so callers can iterate without a check. The taxpayer argument is passed as null.
        TaxResult<List<DynamicObject>> result = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgIdsAndIsTaxpayer(orgIds, null);
        if (result != null && result.isSuccess()){
            return (List<DynamicObject>)result.getData();
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * The full class name routes this to the bdtaxr ProvisionSharePlanService, not to the class of
     * the same name in this package, which has no plan-use filter.
     */
    private static DynamicObject filter(DynamicObject shareDyn, Boolean jt, Boolean js) {

        return kd.taxc.bdtaxr.business.tctb.provision.ProvisionSharePlanService.filterPlanUse(shareDyn, jt, js);
    }

    private static DynamicObject[] filter(DynamicObject[] shareDyns, Boolean jt, Boolean js) {

        return kd.taxc.bdtaxr.business.tctb.provision.ProvisionSharePlanService.filterPlanUse(shareDyns, jt, js);
    }

    private static void filterCollection(Collection<DynamicObject> shareDyns, Boolean jt, Boolean js) {
        kd.taxc.bdtaxr.business.tctb.provision.ProvisionSharePlanService.filterPlanUseCollection(shareDyns, jt, js);
    }

    /**
     * Loads with the provision plan-use filter applied first, copies the array into a list, and
     * then narrows the list by orgs, category, tax system and the startDate to endDate period.
     */
    public static DynamicObjectCollection queryProvisionSharePlanByOrgIdsAndCategoryIdAndDataRange(List<Long> orgIds, Long categoryId,
        Long taxationsysId, Date startDate, Date endDate) {
        DynamicObject[] colls = ProvisionSharePlanBusiness.loadProvisionSharePlanByOrgIdsAndCategoryId(orgIds, categoryId, taxationsysId);
        List<DynamicObject> objs = Stream.of(colls).collect(Collectors.toList());
        return kd.taxc.bdtaxr.business.tctb.provision.ProvisionSharePlanService.filter(objs, orgIds, categoryId, taxationsysId, startDate, endDate);
    }

    /**
     * Unlike the method above, the date-range filter runs on the unfiltered load, so no plan-use
     * flags are applied.
     */
    public static DynamicObjectCollection querySharePlanByOrgIdsAndCategoryIdAndDataRange(List<Long> orgIds, Long categoryId,
        Long taxationsysId, Date startDate, Date endDate) {
        DynamicObject[] colls = ProvisionSharePlanBusiness.loadSharePlanByOrgIdsAndCategoryId(orgIds, categoryId, taxationsysId);
        List<DynamicObject> objs = Stream.of(colls).collect(Collectors.toList());
        return kd.taxc.bdtaxr.business.tctb.provision.ProvisionSharePlanService.filter(objs, orgIds, categoryId, taxationsysId, startDate, endDate);
    }

}
