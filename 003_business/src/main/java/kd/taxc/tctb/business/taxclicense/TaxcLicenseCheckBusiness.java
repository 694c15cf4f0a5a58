/*
 * Decides whether a tax application may run under the installed license version, and which
 * organisations hold license allocations. Each method reads LicenseGroupUtil.getVersion() and
 * turns the app id into a license group through the LicenseCheckConstant lookup for that version.
 * It then does one of three things: asks LicenseGroupUtil for a feature-group result, queries the
 * tctb_license_from allocation entity, or hands per-organisation checks to
 * TaxcLicenseCheckService. Batch checks split organisation lists into chunks of 500 before handing
 * them on.
 */
package kd.taxc.tctb.business.taxclicense;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.common.constant.LicenseCheckConstant;
import kd.taxc.license.LicenseGroupUtil;

import org.apache.commons.lang3.ObjectUtils;

public class TaxcLicenseCheckBusiness {

    /**
     * Matches appid case-insensitively against five feature app ids. When a gated feature runs on
     * a version that is not allowed, it returns a failed result carrying a localized "please
     * purchase" message and does not query the group. An appid that matches none of the five falls
     * through to the general TAXB group check.
     */
    public static LicenseCheckResult checkTxftPerformGroup(String appid) {
        LicenseCheckResult licenseCheckResult = null;
        if (StringUtils.equalsIgnoreCase(appid,LicenseCheckConstant.getTCDRSLicenseByMk())) {
            // Exact string comparison is used here, unlike the startsWith used by the other
            // methods. So the worksheet feature passes only on versions exactly "4.0", "5.0" or
            // "6.0"; for example "3.0" or "6.0.1" both get the failed result.
            if (!"4.0".equals(LicenseGroupUtil.getVersion()) && !"5.0".equals(LicenseGroupUtil.getVersion()) && !"6.0".equals(LicenseGroupUtil.getVersion())) {
                licenseCheckResult = new LicenseCheckResult(false,ResManager.loadKDString("请购买计税底稿服务特性许可","TaxcLicenseCheckBusiness_0","taxc-tctb-business"));
            } else {
                licenseCheckResult = LicenseGroupUtil.checkTxftPerformGroup();
            }
        } else if(StringUtils.equalsIgnoreCase(appid,LicenseCheckConstant.getTSDCSLicenseByMk())){
            // The direct-connect feature needs version exactly "5.0" or "6.0".
            if (!"5.0".equals(LicenseGroupUtil.getVersion()) && !"6.0".equals(LicenseGroupUtil.getVersion())) {
                licenseCheckResult = new LicenseCheckResult(false,ResManager.loadKDString("请购买税企直连特性许可","TaxcLicenseCheckBusiness_1","taxc-tctb-business"));
            } else {
                licenseCheckResult = LicenseGroupUtil.checkTxcdPerformGroup();
            }
        } else if (StringUtils.equalsIgnoreCase(appid,LicenseCheckConstant.getQHZDSYLicenseByMk())) {
            if ("6.0".equals(LicenseGroupUtil.getVersion())) {
                licenseCheckResult = LicenseGroupUtil.checkQHZDSYPerformGroup();
            } else {
                licenseCheckResult = new LicenseCheckResult(false,ResManager.loadKDString("请购买千户及重点税源特性许可","TaxcLicenseCheckBusiness_2","taxc-tctb-business"));
            }
        } else if (StringUtils.equalsIgnoreCase(appid,LicenseCheckConstant.getTCTSALicenseByMk())) {
            // On versions other than "6.0" this app is not refused. It falls back to the general
            // TAXB group check with its own appid.
            if ("6.0".equals(LicenseGroupUtil.getVersion())) {
                licenseCheckResult = LicenseGroupUtil.checkTCTSAPerformGroup();
            }else {
                licenseCheckResult = LicenseGroupUtil.checkTAXBPerformGroup(appid);
            }
        } else if (StringUtils.equalsIgnoreCase(appid, LicenseCheckConstant.getTAMLicenseByMk())) {
            if ("6.0".equals(LicenseGroupUtil.getVersion())) {
                licenseCheckResult = LicenseGroupUtil.checkTamPerformGroup();
            } else {
                licenseCheckResult = new LicenseCheckResult(false,ResManager.loadKDString("请购买报税工作台特性许可","TaxcLicenseCheckBusiness_3","taxc-tctb-business"));
            }
        } else {
            licenseCheckResult = LicenseGroupUtil.checkTAXBPerformGroup(appid);
        }
        return licenseCheckResult;
    }

    /**
     * Returns the ids of organisations whose allocation row has the given licensestatus and
     * belongs to the group mapped from appid for the current version. The query filters on status
     * and group only, not on ver.
     */
    public static List<Long> getOrgByAppId(String appid,String licensestatus) {
        QFilter qFilter = new QFilter("licensestatus","=",licensestatus);
        QFilter groupQf = null;
        String group = "";
        // Uses a prefix match, so a version such as "6.0.2" still picks the version 6 mapping.
        if (LicenseGroupUtil.getVersion().startsWith("6.0")) {
            group =  LicenseCheckConstant.getV6LicenseByAppid(appid);
        }else if (LicenseGroupUtil.getVersion().startsWith("5.0")){
            group =  LicenseCheckConstant.getV5LicenseByAppid(appid);
        }else if (LicenseGroupUtil.getVersion().startsWith("4.0")) {
            group =  LicenseCheckConstant.getV4LicenseByAppid(appid);
        }
        // This is a separate if rather than an else-if, but the version prefixes exclude each
        // other, so only a "3.0" version reaches it.
        if (LicenseGroupUtil.getVersion().startsWith("3.0")) {
            group =  LicenseCheckConstant.getV3LicenseByAppid(appid);
        }
        // An empty group means this appid has no mapping for the version. In that case no query
        // runs and an empty list is returned. A group string that is not numeric makes
        // Long.valueOf throw NumberFormatException.
        if (!"".equals(group)) {
            groupQf  = new QFilter("group","=",Long.valueOf(group));
        }
        List<Long> orgids = new ArrayList<Long>();
        if (null != groupQf) {
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tctb_license_from", "orgid", new QFilter[]{qFilter,groupQf});
            orgids = dynamicObjects.stream().map(v->v.getLong("orgid")).collect(Collectors.toList());
            return orgids;
        }
        return orgids;
    }

    /**
     * The prefixes "6.0", "5.0" and "4.0" use that version's group and pass the full version
     * string. Every other version goes to check3 with the fixed value "3.0" and no group.
     */
    public static Map<String,Object> check(Object orgid, String appid) {
        if (LicenseGroupUtil.getVersion().startsWith("6.0")) {
            String group = LicenseCheckConstant.getV6LicenseByAppid(appid);
            return TaxcLicenseCheckService.check(orgid, appid,LicenseGroupUtil.getVersion(),group);
        }else if (LicenseGroupUtil.getVersion().startsWith("5.0")){
            String group = LicenseCheckConstant.getV5LicenseByAppid(appid);
            return TaxcLicenseCheckService.check(orgid, appid,LicenseGroupUtil.getVersion(),group);
        }else if (LicenseGroupUtil.getVersion().startsWith("4.0")) {
            String group = LicenseCheckConstant.getV4LicenseByAppid(appid);
            return TaxcLicenseCheckService.check(orgid, appid,LicenseGroupUtil.getVersion(),group);
        }
        return TaxcLicenseCheckService.check3(orgid,appid,"3.0");
    }

    /**
     * A null or empty list returns an empty map without any service call. Otherwise the ids are
     * cut into sublists of at most 500; for example, 1,200 ids make chunks of 500, 500 and 200,
     * giving three service calls whose maps are merged. An id repeated across chunks keeps the
     * value from the later chunk.
     */
    public static Map<Long, Boolean> checkBatch(List<Long> orgids, String appid) {
        Map<Long, Boolean> map = new HashMap<>();
        if (ObjectUtils.isEmpty(orgids)) {
            return map;
        }
        List<List<Long>> partition = Lists.partition(orgids, 500);
        partition.forEach(org -> map.putAll(checkLicenseBatch(org, appid)));
        return map;
    }

    /**
     * Uses the same version dispatch as check, but calls the batch service for one chunk.
     */
    private static Map<Long, Boolean> checkLicenseBatch(List<Long> orgids, String appid) {
        if (LicenseGroupUtil.getVersion().startsWith("6.0")) {
            String group = LicenseCheckConstant.getV6LicenseByAppid(appid);
            return TaxcLicenseCheckService.checkBatch(orgids, appid, LicenseGroupUtil.getVersion(), group);
        } else if (LicenseGroupUtil.getVersion().startsWith("5.0")) {
            String group = LicenseCheckConstant.getV5LicenseByAppid(appid);
            return TaxcLicenseCheckService.checkBatch(orgids, appid, LicenseGroupUtil.getVersion(), group);
        } else if (LicenseGroupUtil.getVersion().startsWith("4.0")) {
            String group = LicenseCheckConstant.getV4LicenseByAppid(appid);
            return TaxcLicenseCheckService.checkBatch(orgids, appid, LicenseGroupUtil.getVersion(), group);
        }
        return TaxcLicenseCheckService.check3Batch(orgids, appid, "3.0");
    }


    /**
     * 获取许可证总数、已分配数及各特性许可状态
     *
     * @return
     */
    public static Map<String, Object> getTaxcLicenseInfo() {
        // "pro" holds the total and used counts for group 38; "advance" holds a 0/1 flag for each
        // of five feature groups.
        Map<String, Integer> pro = new HashMap<>(4);
        int total = LicenseGroupUtil.getTotalNumber("38");
        // Only the row count is used: allocations in group 38 with status B under the current
        // version.
        DynamicObjectCollection assignedCount = QueryServiceHelper.query("tctb_license_from", "id,unifiedsocialcode", new QFilter[]{new QFilter("group", "=", Integer.parseInt("38")), new QFilter("licensestatus", "=", "B"), new QFilter("ver", "=", LicenseGroupUtil.getVersion())});
        int used = assignedCount.size();
        pro.put("total", total);
        pro.put("used", used);
        Map<String, Integer> advance = new HashMap<>(8);
        // These call the LicenseGroupUtil feature checks directly, so the version gates in
        // checkTxftPerformGroup(String) do not apply here.
        int txft = LicenseGroupUtil.checkTxftPerformGroup().getHasLicense() ? 1 : 0;
        int txcd = LicenseGroupUtil.checkTxcdPerformGroup().getHasLicense() ? 1 : 0;
        int qhzdsy = LicenseGroupUtil.checkQHZDSYPerformGroup().getHasLicense() ? 1 : 0;
        int tctsa = LicenseGroupUtil.checkTCTSAPerformGroup().getHasLicense() ? 1 : 0;
        int tam = LicenseGroupUtil.checkTamPerformGroup().getHasLicense() ? 1 : 0;
        advance.put("txft", txft);
        advance.put("txcd", txcd);
        advance.put("qhzdsy", qhzdsy);
        advance.put("tctsa", tctsa);
        advance.put("tam", tam);
        Map<String, Object> licenseInfo = new HashMap<>(4);
        licenseInfo.put("pro", pro);
        licenseInfo.put("advance", advance);
        return licenseInfo;
    }

}
