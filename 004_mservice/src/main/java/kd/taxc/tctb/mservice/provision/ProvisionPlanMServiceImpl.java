/*
 * Exposes provision-plan lookups as service calls. Each method fetches DynamicObject records from
 * ProvisionPlanBusiness and reduces them to Long ids with DyoToDtoUtils, so callers receive
 * identifiers rather than entity objects. On success the ids are wrapped by
 * ServiceResultUtils.returnResultHandler. A KDBizException becomes a failure map holding its error
 * code and message. No argument is checked in this class; nulls and empty lists go straight to the
 * business layer.
 */
package kd.taxc.tctb.mservice.provision;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.utils.DyoToDtoUtils;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tctb.business.provision.ProvisionPlanBusiness;
import kd.taxc.tctb.mservice.api.provision.ProvisionPlanMService;

/**
 * 计提方案MService实现类
 *
 */
public class ProvisionPlanMServiceImpl implements ProvisionPlanMService {

    @Override
    public Map<String, Object> queryOneProvisionPlan(Long taxationsysId, Long categoryId, Long taxareaId) {
        Long result = null;
        try {
            // Reads the "id" field of the single plan returned by the business call, giving one
            // Long rather than a list.
            result = DyoToDtoUtils.dyoToLong(ProvisionPlanBusiness.queryOneProvisionPlan(taxationsysId, categoryId, taxareaId),"id");
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
                    e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    @Override
    public Map<String, Object> queryProvisionPlan(Long taxationsysId, Long categoryId, Long taxareaId) {
        List<Long> result = null;
        try {
            // Same helper and field name as the single-plan query, but this overload yields a
            // List<Long>, one id per matched plan.
            result = DyoToDtoUtils.dyoToLong(ProvisionPlanBusiness.queryProvisionPlan(taxationsysId, categoryId, taxareaId), "id");
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
                    e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    @Override
    public Map<String, Object> queryTaxPlanByOrgIdAndTaxcategorys(Long orgId, List<Long> taxCategoryIds) {
        List<Long> result = null;
        try {
            // The business collection is copied into a DynamicObject array (the zero-length array
            // only fixes the element type) so the array overload of dyoToLong can be used; that
            // overload takes no field name.
            result = DyoToDtoUtils.dyoToLong(ProvisionPlanBusiness.queryTaxPlanByOrgIdAndTaxcategorys(orgId, taxCategoryIds).toArray(new DynamicObject[0]));
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
                    e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    @Override
    public Map<String, Object> queryTaxPlanByOrgIdAndTaxcategory(Long orgId, Long taxCategoryId) {
        List<Long> result = null;
        try {
            // Single-category variant of the previous query, using the same array conversion.
            result = DyoToDtoUtils.dyoToLong(ProvisionPlanBusiness.queryTaxPlanByOrgIdAndTaxcategory(orgId, taxCategoryId).toArray(new DynamicObject[0]));
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
                    e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    @Override
    public Map<String, Object> ifOrgHasOrgDimensionTaxPlan(Long orgId, Long taxCategoryId) {
        // Starts as false rather than null, so a failure map carries false as its payload even
        // though the query never finished.
        Boolean result = false;
        try {
            result = ProvisionPlanBusiness.ifOrgHasOrgDimensionTaxPlan(orgId, taxCategoryId);
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
                    e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    @Override
    public Map<String, Object> queryTaxPlanByOrgIdsAndTaxcategory(List<Long> orgIds, Long taxCategoryId) {
        List<Long> result = null;
        try {
            // Multi-org variant; the orgIds list is passed through unchecked.
            result = DyoToDtoUtils.dyoToLong(ProvisionPlanBusiness.queryTaxPlanByOrgIdsAndTaxcategory(orgIds, taxCategoryId).toArray(new DynamicObject[0]));
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
                    e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }
}
