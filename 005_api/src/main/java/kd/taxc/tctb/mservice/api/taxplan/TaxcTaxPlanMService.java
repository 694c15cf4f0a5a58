/*
 * Declares tax plan lookups by organization and tax category, singly or in lists, plus an
 * organization-dimension plan check, each returning a String-to-Object map.
 */
package kd.taxc.tctb.mservice.api.taxplan;

import java.util.List;
import java.util.Map;

public interface TaxcTaxPlanMService {

    Map<String, Object> queryTaxPlanByOrgIdAndTaxcategorys(Long orgId, List<Long> taxcategoryIds);

    Map<String, Object> queryTaxPlanByOrgIdAndTaxcategory(Long orgId, Long taxcategoryId);

    Map<String, Object> ifOrgHasOrgDimensionTaxPlan(Long orgId,Long taxcategoryId);

    Map<String, Object> queryTaxPlanByOrgIdsAndTaxcategory(List<Long> orgIds, Long taxcategoryId);
    
}
