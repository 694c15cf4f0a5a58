/*
 * Validates license-check requests and passes them to TaxcLicenseCheckBusiness. Most methods
 * follow one pattern: reject a missing required argument by throwing a KDBizException built from a
 * TaxcErrorCode, call the business method, then wrap the payload with
 * ServiceResultUtils.returnResultHandler. When a KDBizException is caught, the method returns a
 * failure map that carries the code, the message and whatever payload had been built so far. The
 * class has no fields, so calls share no state and may come in any order.
 */
package kd.taxc.tctb.mservice.license;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tctb.business.taxclicense.TaxcLicenseCheckBusiness;
import kd.taxc.tctb.mservice.api.license.TaxcLicenseCheckMService;

/**
 * 授权检测校验接口
 *
 */
public class TaxcLicenseCheckMServiceImpl implements TaxcLicenseCheckMService {

    @Override
    public  Map<String, Object> check(Long orgId, String appId) {
        // Stays null whenever the catch runs, because the exception is thrown either before the
        // assignment or by the business call itself, so a failure from check always carries a null
        // payload.
        Map<String, Object> result = null;
        try {
            // orgId is tested before appId, so when both are null only the org-id error code is
            // reported.
            if (null ==  orgId) {
                throw new KDBizException(new ErrorCode(TaxcErrorCode.TAXC_ORG_ID_IS_NULL_CODE.getCode(), TaxcErrorCode.TAXC_ORG_ID_IS_NULL_CODE.getMessage()));
            } else if (null == appId) {
                throw new KDBizException(new ErrorCode(TaxcErrorCode.TAXC_APP_ID_IS_NULL_CODE.getCode(), TaxcErrorCode.TAXC_APP_ID_IS_NULL_CODE.getMessage()));
            } else {
                // the business result is returned as is, without wrapping
                result = TaxcLicenseCheckBusiness.check(orgId, appId);
                return result;
            }
        } catch (KDBizException e) {
            // Only KDBizException is turned into a failure map; any other runtime exception
            // escapes to the caller.
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
                    e.getErrorCode().getMessage(), result);
        }
    }

    @Override
    public Map<String, Object> checkBatch(List<Long> orgIds, String appId) {
        Map<Long, Boolean> result = null;
        try {
            // An empty list is rejected with the same org-id-null code used for a single null
            // orgId in check.
            if (CollectionUtils.isEmpty(orgIds)) {
                throw new KDBizException(new ErrorCode(TaxcErrorCode.TAXC_ORG_ID_IS_NULL_CODE.getCode(), TaxcErrorCode.TAXC_ORG_ID_IS_NULL_CODE.getMessage()));
            } else if (null == appId) {
                throw new KDBizException(new ErrorCode(TaxcErrorCode.TAXC_APP_ID_IS_NULL_CODE.getCode(), TaxcErrorCode.TAXC_APP_ID_IS_NULL_CODE.getMessage()));
            } else {
                result = TaxcLicenseCheckBusiness.checkBatch(orgIds, appId);
            }
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
                    e.getErrorCode().getMessage(), result);
        }
        // Unlike check, a successful batch result, a map from org id to Boolean, is wrapped by the
        // one-argument result handler.
        return ServiceResultUtils.returnResultHandler(result);
    }

    @Override
    public Map<String, Object> getOrgByAppId(String appId, String licensestatus) {
        List<Long> result = null;
        try {
            if (null == appId) {
                throw new KDBizException(new ErrorCode(TaxcErrorCode.TAXC_APP_ID_IS_NULL_CODE.getCode(), TaxcErrorCode.TAXC_APP_ID_IS_NULL_CODE.getMessage()));
            } else {
                // licensestatus is never validated here and is forwarded unchanged, null included.
                result = TaxcLicenseCheckBusiness.getOrgByAppId(appId, licensestatus);
            }
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
                    e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    @Override
    public Map<String, Object> checkTxftPerformGroup(String appId) {
        // Created before the try so that, on failure, the failure map receives this map as
        // payload; it is still empty if the business call throws.
        Map<String, Object> map = new HashMap<>();
        try {
            if (null == appId) {
                throw new KDBizException(new ErrorCode(TaxcErrorCode.TAXC_APP_ID_IS_NULL_CODE.getCode(), TaxcErrorCode.TAXC_APP_ID_IS_NULL_CODE.getMessage()));
            } else {
                LicenseCheckResult result = TaxcLicenseCheckBusiness.checkTxftPerformGroup(appId);
                // The LicenseCheckResult is flattened into the keys groupIDs, hasLicense and msg,
                // so callers read plain map entries rather than the license API type.
                map.put("groupIDs", result.getGroupIDs());
                map.put("hasLicense", result.getHasLicense());
                map.put("msg", result.getMsg());
            }
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
                    e.getErrorCode().getMessage(), map);
        }
        return ServiceResultUtils.returnResultHandler(map);
    }

    @Override
    public Map<String, Object> getTaxcLicenseInfo() {
        // Takes no arguments, so there is nothing to validate; the business entries are copied
        // into a fresh HashMap before wrapping.
        Map<String, Object> map = new HashMap<>();
        try {
            map.putAll(TaxcLicenseCheckBusiness.getTaxcLicenseInfo());
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
                    e.getErrorCode().getMessage(), map);
        }
        return ServiceResultUtils.returnResultHandler(map);
    }
}
