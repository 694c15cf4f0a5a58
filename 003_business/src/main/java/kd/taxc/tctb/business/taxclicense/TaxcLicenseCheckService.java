package kd.taxc.tctb.business.taxclicense;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.license.LicenseCheckService;

/***
 * 组织许可校验：校验组织是否已分配应用的税务云许可。
 * 与 LicenseCheckService 是同一个校验，此处只按版本/授权组的调用方式交由 LicenseCheckService 完成。
 */
public class TaxcLicenseCheckService {

    /***
     * 4.0及以上版本：按授权组校验组织许可
     * @param orgid 组织id
     * @param appid 应用id
     * @param version 许可版本
     * @param group 授权组
     * @return hasLicense：是否有许可；msg：无许可时的提示
     */
    public static Map<String, Object> check(Object orgid, String appid, String version, String group) {
        return toResult(hasLicense(orgid, appid));
    }

    /***
     * 3.0版本：校验组织许可
     * @param orgid 组织id
     * @param appid 应用id
     * @param version 许可版本
     * @return hasLicense：是否有许可；msg：无许可时的提示
     */
    public static Map<String, Object> check3(Object orgid, String appid, String version) {
        return toResult(hasLicense(orgid, appid));
    }

    /***
     * 4.0及以上版本：按授权组批量校验组织许可
     * @return 组织id - 是否有许可
     */
    public static Map<Long, Boolean> checkBatch(List<Long> orgids, String appid, String version, String group) {
        return batch(orgids, appid);
    }

    /***
     * 3.0版本：批量校验组织许可
     * @return 组织id - 是否有许可
     */
    public static Map<Long, Boolean> check3Batch(List<Long> orgids, String appid, String version) {
        return batch(orgids, appid);
    }

    private static Map<Long, Boolean> batch(List<Long> orgids, String appid) {
        Map<Long, Boolean> result = new HashMap<>(orgids == null ? 0 : orgids.size());
        if (orgids != null) {
            for (Long orgid : orgids) {
                result.put(orgid, hasLicense(orgid, appid));
            }
        }
        return result;
    }

    // LicenseCheckService.check 返回 true 表示校验不通过（无许可）
    private static boolean hasLicense(Object orgid, String appid) {
        if (orgid == null) {
            return false;
        }
        return !LicenseCheckService.check(String.valueOf(orgid), null, appid);
    }

    private static Map<String, Object> toResult(boolean hasLicense) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("hasLicense", hasLicense);
        result.put("msg", hasLicense ? "" : ResManager.loadKDString("当前组织未分配该应用的税务云许可，请联系管理员分配许可。", "TaxcLicenseCheckService_0", "taxc-tctb-business"));
        return result;
    }
}
