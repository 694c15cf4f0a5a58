/*
 * Exposes tax organization group checks and queries as a service, each one wrapping a
 * TaxcOrgGroupBusiness call in the result map built by ServiceResultUtils. Every method has the
 * same shape: it runs the business call in a try block and turns the returned data objects into
 * plain ids with DyoToDtoUtils. On a KDBizException it returns a failure map with that exception's
 * error code and message plus the result's initial value, FALSE or null. Only KDBizException is
 * caught, so any other exception reaches the caller. The two boolean checks reject a null orgId
 * themselves; the query methods pass their arguments on without checks.
 */
package kd.taxc.tctb.mservice.taxcorggroup;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.utils.DyoToDtoUtils;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tctb.business.orggroup.TaxcOrgGroupBusiness;
import kd.taxc.tctb.mservice.api.orggroup.TaxcOrgGroupMService;

/**
 * @description 税务组织分组微服务实现
 */
public class TaxcOrgGroupMServiceImpl implements TaxcOrgGroupMService {
    @Override
    public Map<String, Object> isFzjg(Long orgId, String taxType, String summaryway, Date effectdate, Date invaliddate, String status) {
        // Starts as FALSE because, when the null check or the business call throws, the assignment
        // below never runs and the failure map reports this value.
        Boolean result = Boolean.FALSE;
        try{
            // A null orgId is raised as a KDBizException with the org-id-is-null code, so it
            // leaves through the same catch branch as business errors and never reaches the
            // business layer.
            if(null == orgId) {
                throw new KDBizException(new ErrorCode(TaxcErrorCode.TAXC_ORG_ID_IS_NULL_CODE.getCode(), TaxcErrorCode.TAXC_ORG_ID_IS_NULL_CODE.getMessage()));
            }
            result = TaxcOrgGroupBusiness.isFzjg(orgId, taxType, summaryway, effectdate, invaliddate, status);
        }catch (KDBizException e){
            // Failure map: the leading FALSE marks the call as unsuccessful, followed by the
            // exception's code, its message and the result, which is still FALSE here.
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
        }
        // Success map wrapping the business answer; a false result is still a successful call,
        // distinct from the failure map above.
        return ServiceResultUtils.returnResultHandler(result);
    }

    /**
     * Same guard and error handling as isFzjg, but the business check is given a declaration value
     * instead of a summary way.
     */
    @Override
    public Map<String, Object> checkOrgDeclaration(Long orgId, String taxType, String declaration, Date effectdate, Date invaliddate, String status) {
        Boolean result = Boolean.FALSE;
        try{
            if(null == orgId) {
                throw new KDBizException(new ErrorCode(TaxcErrorCode.TAXC_ORG_ID_IS_NULL_CODE.getCode(), TaxcErrorCode.TAXC_ORG_ID_IS_NULL_CODE.getMessage()));
            }
			result = TaxcOrgGroupBusiness.checkOrgDeclaration(orgId, taxType, declaration, effectdate, invaliddate,
					status);
        }catch (KDBizException e){
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    @Override
    public Map<String, Object> queryOrgGroupByDeclaration(Long orgId, String declaration, String taxType, String status) {
        // Stays null when the business call throws, so the failure map carries a null result.
        Map<String, List<Long>> result = null;
        try{
            // The id field and the nested paths orgrow.id and entryentity.id are passed to
            // dyoToIdMap, which yields string keys mapped to lists of ids. Unlike the boolean
            // checks, orgId is not tested for null here.
            result = DyoToDtoUtils.dyoToIdMap(TaxcOrgGroupBusiness.queryOrgGroup(orgId, declaration, taxType, status), "id", "orgrow.id,entryentity.id");
        }catch (KDBizException e){
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    @Override
    public Map<String, Object> queryOrgGroupByTaxTypeWithValidDate(String taxType, Date effectdate, Date invaliddate, String status) {
        Map<String, List<Long>> result = null;
        try{
            // Same id map layout as the declaration query, but groups are selected by tax type and
            // validity dates with no organization given.
            result = DyoToDtoUtils.dyoToIdMap(TaxcOrgGroupBusiness.queryOrgGroup(taxType, effectdate, invaliddate, status), "id", "orgrow.id,entryentity.id");
        }catch (KDBizException e){
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    @Override
    public Map<String, Object> queryOrgGroupByOrgIdAndTaxTypeWithValidDate(Long orgId, String taxType, Date effectdate, Date invaliddate, String status) {
        Map<String, List<Long>> result = null;
        try{
            result = DyoToDtoUtils.dyoToIdMap(TaxcOrgGroupBusiness.queryOrgGroupByOrgIdAndTaxType(orgId, taxType, effectdate, invaliddate, status), "id", "orgrow.id,entryentity.id");
        }catch (KDBizException e){
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    /**
     * Overload without status; it calls the four-argument business query and returns the same id
     * map layout as the five-argument version.
     */
    @Override
    public Map<String, Object> queryOrgGroupByOrgIdAndTaxTypeWithValidDate(Long orgId, String taxType, Date effectdate, Date invaliddate) {
        Map<String, List<Long>> result = null;
        try{
            result = DyoToDtoUtils.dyoToIdMap(TaxcOrgGroupBusiness.queryOrgGroupByOrgIdAndTaxType(orgId, taxType, effectdate, invaliddate), "id", "orgrow.id,entryentity.id");
        }catch (KDBizException e){
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    @Override
    public Map<String, Object> queryOrgGroupByIds(List<Long> ids, String status) {
        List<Long> result = null;
        try{
            // The two-argument dyoToLong with the id field reduces the returned groups to a list
            // of their own ids; member rows are not included.
            result = DyoToDtoUtils.dyoToLong(TaxcOrgGroupBusiness.queryOrgGroupByIds(ids, status), "id");
        }catch (KDBizException e){
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    @Override
    public Map<String, Object> queryOrgGroupByOrgIds(List<Long> OrgIds) {
        List<Long> result = null;
        try{
            // Organization ids go in and group ids come out; the list is passed to the business
            // layer unchanged.
            result = DyoToDtoUtils.dyoToLong(TaxcOrgGroupBusiness.queryOrgGroupByOrgIds(OrgIds), "id");
        }catch (KDBizException e){
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    @Override
    public Map<String, Object> queryOrgGroupByNumber(String number) {
        Long result = null;
        try{
            // Here dyoToLong is assigned to a single Long, the id of the group found by number,
            // rather than a list.
            result = DyoToDtoUtils.dyoToLong(TaxcOrgGroupBusiness.queryOrgGroupByNumber(number), "id");
        }catch (KDBizException e){
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    @Override
    public Map<String, Object> queryOrgGroupByIdsAndDeclaration(List<Long> ids, String declaration) {
        Map<String, List<Long>> result = null;
        try{
            // Combines an explicit group id list with a declaration filter and returns the same id
            // map layout as the other group queries.
            result = DyoToDtoUtils.dyoToIdMap(TaxcOrgGroupBusiness.queryOrgGroupByIdsAndDeclaration(ids, declaration), "id", "orgrow.id,entryentity.id");
        }catch (KDBizException e){
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    @Override
    public Map<String, Object> queryOrgGroupByOrgIdAndSummaryorgtypeWithValidDate(Long orgId, String summaryorgtype, Date effectdate, Date invaliddate, String status) {
        Map<String, List<Long>> result = null;
        try{
            // Filters by organization, summary org type, validity dates and status; on failure the
            // result stays null.
            result = DyoToDtoUtils.dyoToIdMap(TaxcOrgGroupBusiness.queryOrgGroupByOrgIdAndSummaryorgtype(orgId, summaryorgtype, effectdate, invaliddate, status), "id", "orgrow.id,entryentity.id");
        }catch (KDBizException e){
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    @Override
    public Map<String, Object> queryOrgGroupByDeclarationWithValidDate(Long orgId, String taxType, String declaration, Date effectdate, Date invaliddate, String status) {
        Map<String, List<Long>> result = null;
        try{
            // Uses the six-argument queryOrgGroup overload, which adds tax type and validity dates
            // to the declaration filter of queryOrgGroupByDeclaration.
            result = DyoToDtoUtils.dyoToIdMap(TaxcOrgGroupBusiness.queryOrgGroup(orgId, taxType, declaration, effectdate, invaliddate, status), "id", "orgrow.id,entryentity.id");
        }catch (KDBizException e){
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    @Override
    public Map<String, Object> queryOrgGroupByOrgIdWithValidDate(Long orgId, Date effectdate, Date invaliddate, String status) {
        Map<String, List<Long>> result = null;
        try{
            // Organization, dates and status only, with no tax type or declaration filter; the
            // output layout matches the other id map queries.
            result = DyoToDtoUtils.dyoToIdMap(TaxcOrgGroupBusiness.queryOrgGroup(orgId, effectdate, invaliddate, status), "id", "orgrow.id,entryentity.id");
        }catch (KDBizException e){
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }


}
