/*
 * Offers static lookups of tax share plans by id, rule or org, each passing ALL_FIELDS to
 * TaxSharePlanDao, plus a query for taxpayer orgs.
 */
package kd.taxc.tctb.business.shareplan;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;

public class TaxSharePlanBusiness {

    /**
     * Unlike the provision field list, tax type, dimensions, dates and enable are read from the
     * rule entry itself, and only the business dimension ids come from the rule.
     */
    private static final String ALL_FIELDS = "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,ruleentity,orgentity,ruleentity.seq,ruleentity.rule,orgentity.seq,orgentity.org,ruleentity.taxtype,ruleentity.taxdimension,ruleentity.businessdimesion,ruleentity.startdate,ruleentity.enddate,ruleentity.enable,ruleentity.rule.businessdimension.fbasedataid.id";

    public static DynamicObject[] queryTaxSharePlanByIds(List<Long> ids) {

        return TaxSharePlanDao.queryTaxSharePlanByIds(ids, ALL_FIELDS);
    }

    public static DynamicObject queryTaxSharePlanById(Long id) {

        return TaxSharePlanDao.queryTaxSharePlanById(id, ALL_FIELDS);
    }

    public static DynamicObject[] queryTaxSharePlanByRuleIds(List<Long> ruleIds) {

        return TaxSharePlanDao.queryTaxSharePlanByRuleIds(ruleIds, ALL_FIELDS);
    }

    public static DynamicObject[] queryTaxSharePlanByOrgIds(List<Long> orgIds) {

        return TaxSharePlanDao.queryTaxSharePlanByOrgIds(orgIds, ALL_FIELDS);
    }

    public static List<DynamicObject> queryTaxcOrgByOrgIdAndIsTaxpayer(List<Long> orgIds){

        // A null or unsuccessful result becomes an empty list, never null.
        TaxResult<List<DynamicObject>> result = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgIdsAndIsTaxpayer(orgIds, null);
        if (result != null && result.isSuccess()){
            return (List<DynamicObject>)result.getData();
        } else {
            return Collections.emptyList();
        }
    }

}
