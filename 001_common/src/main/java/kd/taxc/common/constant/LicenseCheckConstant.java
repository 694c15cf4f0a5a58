/*
 * Maps application ids to the tax-cloud license group for each license version: every version
 * accepts the base apps, and newer versions add feature apps on top. The getXxxLicenseByMk methods
 * expose the feature-app ids, and every version method funnels through groupOf with its own
 * feature list: five apps for V6, two for V5, one for V4 and none for V3.
 */
package kd.taxc.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 许可相关常量：特性许可对应的应用，及各许可版本下应用所属的许可分组
 */
public class LicenseCheckConstant {

    /**
     * 税务云许可分组
     */
    public static final String TAXC_GROUP = "38";

    /**
     * 计税底稿服务
     */
    private static final String TCDRS = "tcdrs";
    /**
     * 税企直连
     */
    private static final String TSDCS = "tsdcs";
    /**
     * 千户及重点税源
     */
    private static final String QHZDSY = "qhzdsy";
    /**
     * 税务会计
     */
    private static final String TCTSA = "tctsa";
    /**
     * 报税工作台
     */
    private static final String TAM = "tam";

    /**
     * 各版本都在税务云许可分组内的应用
     */
    private static final Set<String> BASE_APPS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "tctb", "tcvat", "tccit", "tcct", "tcret", "tcsd", "tcetr", "tdm", "tpo", "itp")));

    private LicenseCheckConstant() {
    }

    public static String getTCDRSLicenseByMk() {
        return TCDRS;
    }

    public static String getTSDCSLicenseByMk() {
        return TSDCS;
    }

    public static String getQHZDSYLicenseByMk() {
        return QHZDSY;
    }

    public static String getTCTSALicenseByMk() {
        return TCTSA;
    }

    public static String getTAMLicenseByMk() {
        return TAM;
    }

    /**
     * 6.0版本应用所属许可分组，非税务云应用返回空串
     */
    public static String getV6LicenseByAppid(String appid) {
        // V6 accepts all five feature apps in addition to the base apps.
        return groupOf(appid, TCDRS, TSDCS, QHZDSY, TCTSA, TAM);
    }

    /**
     * 5.0版本：含计税底稿、税企直连
     */
    public static String getV5LicenseByAppid(String appid) {
        return groupOf(appid, TCDRS, TSDCS);
    }

    /**
     * 4.0版本：含计税底稿
     */
    public static String getV4LicenseByAppid(String appid) {
        return groupOf(appid, TCDRS);
    }

    /**
     * 3.0版本：仅基础应用
     */
    public static String getV3LicenseByAppid(String appid) {
        return groupOf(appid);
    }

    private static String groupOf(String appid, String... featureApps) {
        if (appid == null) {
            return "";
        }
        // Lowercasing makes the match case-insensitive against the lowercase set entries; e.g.
        // getV4LicenseByAppid("TSDCS") checks "tsdcs", which is neither a base app nor tcdrs, so
        // it returns "", while getV5LicenseByAppid("TSDCS") returns TAXC_GROUP.
        String app = appid.toLowerCase();
        if (BASE_APPS.contains(app) || Arrays.asList(featureApps).contains(app)) {
            return TAXC_GROUP;
        }
        return "";
    }
}
