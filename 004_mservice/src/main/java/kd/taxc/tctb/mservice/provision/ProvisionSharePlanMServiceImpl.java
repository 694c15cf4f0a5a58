/*
 * Provides provision share-plan lookups. Each method calls ProvisionSharePlanBusiness and turns
 * the DynamicObject results into ids through DyoToDtoUtils, in one of two shapes. One shape is a
 * flat List<Long>. The other is a Map<String, List<Long>> built by dyoToIdMap from the "id" field
 * together with the "ruleentity,orgentity" path. Success and failure are wrapped by
 * ServiceResultUtils.returnResultHandler, and a KDBizException becomes a failure map with its
 * code, its message and a null payload. Arguments, including dates, are forwarded unvalidated.
 */
package kd.taxc.tctb.mservice.provision;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.utils.DyoToDtoUtils;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tctb.business.shareplan.ProvisionSharePlanBusiness;
import kd.taxc.tctb.mservice.api.provision.ProvisionSharePlanMService;

/**
 * 计提分摊方案MService
 */
public class ProvisionSharePlanMServiceImpl implements ProvisionSharePlanMService {

    @Override
    public Map<String, Object> queryProvisionSharePlanByOrgIds(List<Long> orgIds) {
        List<Long> result = null;
        try {
            // Takes the "id" field of each share plan found for the given orgs.
            result = DyoToDtoUtils.dyoToLong(ProvisionSharePlanBusiness.queryProvisionSharePlanByOrgIds(orgIds),"id");
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
                    e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    @Override
    public Map<String, Object> queryProvisionSharePlanByOrgIdsAndCategoryId(List<Long> orgIds, Long categoryId, Long taxationsysId) {
        Map<String, List<Long>> result = null;
        try {
            // dyoToIdMap receives both the top-level "id" field and the nested
            // "ruleentity,orgentity" path, so the result groups ids from the nested entries
            // instead of returning one flat list.
            result = DyoToDtoUtils.dyoToIdMap(ProvisionSharePlanBusiness.queryProvisionSharePlanByOrgIdsAndCategoryId(orgIds, categoryId, taxationsysId),"id", "ruleentity,orgentity");
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
                    e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    @Override
    public Map<String, Object> loadProvisionSharePlanByOrgIdsAndCategoryId(List<Long> orgIds, Long categoryId, Long taxationsysId) {
        List<Long> result = null;
        try {
            // The load methods call dyoToLong without a field name, unlike the query methods,
            // which name "id" explicitly.
            result = DyoToDtoUtils.dyoToLong(ProvisionSharePlanBusiness.loadProvisionSharePlanByOrgIdsAndCategoryId(orgIds, categoryId, taxationsysId));
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
                    e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    @Override
    public Map<String, Object> loadTaxSharePlanByOrgIdsAndCategoryId(List<Long> orgIds, Long categoryId, Long taxationsysId) {
        List<Long> result = null;
        try {
            // Converts results exactly as loadProvisionSharePlanByOrgIdsAndCategoryId does; only
            // the business method called differs.
            result = DyoToDtoUtils.dyoToLong(ProvisionSharePlanBusiness.loadTaxSharePlanByOrgIdsAndCategoryId(orgIds, categoryId, taxationsysId));
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
                    e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    @Override
    public Map<String, Object> queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(List<Long> orgIds, Long categoryId, Long taxationsysId, Date startDate, Date endDate) {
        Map<String, List<Long>> result = null;
        try {
            // The service method's name ends in DateRange while the business method's name ends in
            // DataRange. startDate and endDate go through unchanged, and their order is not
            // checked here.
            result = DyoToDtoUtils.dyoToIdMap(ProvisionSharePlanBusiness.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDataRange(orgIds, categoryId, taxationsysId, startDate, endDate),"id", "ruleentity,orgentity");
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
                    e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    @Override
    public Map<String, Object> querySharePlanByOrgIdsAndCategoryIdAndDateRange(List<Long> orgIds, Long categoryId, Long taxationsysId, Date startDate, Date endDate) {
        Map<String, List<Long>> result = null;
        try {
            // Identical in shape to the provision date-range query above; only the business method
            // called differs.
            result = DyoToDtoUtils.dyoToIdMap(ProvisionSharePlanBusiness.querySharePlanByOrgIdsAndCategoryIdAndDataRange(orgIds, categoryId, taxationsysId, startDate, endDate),"id", "ruleentity,orgentity");
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
                    e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }
}
