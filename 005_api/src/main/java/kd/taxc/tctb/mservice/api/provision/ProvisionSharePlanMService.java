/*
 * Declares six share-plan lookups over a list of org ids, each returning Map<String, Object>. One
 * takes only the orgs; the others add a category id and a taxation system id, and the last two
 * also take a start and an end date.
 */
package kd.taxc.tctb.mservice.api.provision;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface ProvisionSharePlanMService {

    Map<String, Object> queryProvisionSharePlanByOrgIds(List<Long> orgIds);

    Map<String, Object> queryProvisionSharePlanByOrgIdsAndCategoryId(List<Long> orgIds, Long categoryId, Long taxationsysId);

    Map<String, Object> loadProvisionSharePlanByOrgIdsAndCategoryId(List<Long> orgIds, Long categoryId, Long taxationsysId);

    Map<String, Object> loadTaxSharePlanByOrgIdsAndCategoryId(List<Long> orgIds, Long categoryId, Long taxationsysId);

    Map<String, Object> queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(List<Long> orgIds, Long categoryId, Long taxationsysId, Date startDate, Date endDate);

    Map<String, Object> querySharePlanByOrgIdsAndCategoryIdAndDateRange(List<Long> orgIds, Long categoryId, Long taxationsysId, Date startDate, Date endDate);
}
