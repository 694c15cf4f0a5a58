/*
 * Declares six provision-plan lookups, each returning Map<String, Object>. Two are keyed by
 * taxation system, category and tax area ids, and four are keyed by org ids with one or several
 * category ids.
 */
package kd.taxc.tctb.mservice.api.provision;

import java.util.List;
import java.util.Map;

public interface ProvisionPlanMService {

    Map<String, Object> queryOneProvisionPlan(Long taxationsysId, Long categoryId, Long taxareaId);

    Map<String, Object> queryProvisionPlan(Long taxationsysId, Long categoryId, Long taxareaId);

    Map<String, Object> queryTaxPlanByOrgIdAndTaxcategorys(Long orgId, List<Long> taxCategoryIds);

    Map<String, Object> queryTaxPlanByOrgIdAndTaxcategory(Long orgId, Long taxCategoryId);

    Map<String, Object> ifOrgHasOrgDimensionTaxPlan(Long orgId, Long taxCategoryId);

    Map<String, Object> queryTaxPlanByOrgIdsAndTaxcategory(List<Long> orgIds, Long taxCategoryId);
}
