/*
 * Serves declaration-plan lookups by organization and tax category through TaxcPlanBusiness,
 * returning results in the ServiceResultUtils map format. Each query copies the business layer's
 * collection into a DynamicObject array and reduces it to a list of ids, while the existence check
 * returns a Boolean. A KDBizException becomes a failure map with its code and message; other
 * exceptions reach the caller.
 */
package kd.taxc.tctb.mservice.taxplan;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.utils.DyoToDtoUtils;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tctb.business.taxplan.TaxcPlanBusiness;
import kd.taxc.tctb.mservice.api.taxplan.TaxcTaxPlanMService;

/**
 * @description 申报方案表-共享实现类
 */
public class TaxPlanMServiceImpl implements TaxcTaxPlanMService {

    /**
     * 通过组织id和税种ids查询申报方案
     */
    @Override
    public Map<String, Object> queryTaxPlanByOrgIdAndTaxcategorys(Long orgId, List<Long> taxCategoryIds) {
        List<Long> result = null;
        try {
            // toArray with a zero-length array lets the collection allocate an array of its own
            // size; the one-argument dyoToLong then turns it into a List of Long.
            result = DyoToDtoUtils.dyoToLong(TaxcPlanBusiness.queryTaxPlanByOrgIdAndTaxcategorys(orgId, taxCategoryIds).toArray(new DynamicObject[0]));
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    /**
     * 通过组织id和税种id查询申报方案
     */
    @Override
    public Map<String, Object> queryTaxPlanByOrgIdAndTaxcategory(Long orgId, Long taxCategoryId) {
        List<Long> result = null;
        try {
            // Single tax category instead of a list; conversion and error handling match the
            // multi-category query.
            result = DyoToDtoUtils.dyoToLong(TaxcPlanBusiness.queryTaxPlanByOrgIdAndTaxcategory(orgId, taxCategoryId).toArray(new DynamicObject[0]));
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    /**
     * 存在组织级别的申报方案返回true
     */
    @Override
    public Map<String, Object> ifOrgHasOrgDimensionTaxPlan(Long orgId, Long taxCategoryId){
        // This initial false is what the failure map reports if the business check throws.
        Boolean result = false;
        try {
            result = TaxcPlanBusiness.ifOrgHasOrgDimensionTaxPlan(orgId, taxCategoryId);
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    /**
     * 通过组织ids和税种id查询申报方案
     */
    @Override
    public Map<String, Object> queryTaxPlanByOrgIdsAndTaxcategory(List<Long> orgIds, Long taxCategoryId) {
        List<Long> result = null;
        try {
            // Same conversion as the single-organization queries, applied to plans for several
            // organizations at once.
            result = DyoToDtoUtils.dyoToLong(TaxcPlanBusiness.queryTaxPlanByOrgIdsAndTaxcategory(orgIds, taxCategoryId).toArray(new DynamicObject[0]));
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }
}
