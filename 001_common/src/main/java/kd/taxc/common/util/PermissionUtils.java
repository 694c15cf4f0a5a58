/*
 * Queries the platform permission service for the organizations granted to a user, or for a single
 * yes/no check, on an app, entity and permission item. The overloads form a chain: a page supplies
 * its form id, the form id supplies the app id through getAppId, and the current request supplies
 * the user id. The last overload then makes the single service call with the fixed org view type.
 */
package kd.taxc.common.util;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 权限工具类：向平台权限服务查询当前用户有权的组织
 */
public class PermissionUtils {

    /**
     * 查看权限项
     */
    public static final String PERM_VIEW = "47150e89000000ac";
    /**
     * 业务单元组织视图
     */
    private static final String ORG_VIEW_TYPE = "15";

    private PermissionUtils() {
    }

    /**
     * 当前用户对页面表单有“查看”权限的组织
     */
    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        return getAllPermOrgs(view, PERM_VIEW);
    }

    /**
     * 当前用户对页面表单有指定权限项的组织
     */
    public static HasPermOrgResult getAllPermOrgs(IFormView view, String permItemId) {
        return getAllPermOrgs(view, getFormId(view), permItemId);
    }

    /**
     * 当前用户对指定实体有指定权限项的组织（应用取页面所属应用）
     */
    public static HasPermOrgResult getAllPermOrgs(IFormView view, String entityId, String permItemId) {
        return getAllPermOrgs(getAppId(view, entityId), entityId, permItemId);
    }

    /**
     * 当前用户在指定应用、实体上有指定权限项的组织
     */
    public static HasPermOrgResult getAllPermOrgs(String appId, String entityId, String permItemId) {
        return getAllPermOrgsByUserId(appId, entityId, permItemId, RequestContext.get().getCurrUserId());
    }

    /**
     * 指定用户在指定应用、实体上有指定权限项的组织
     */
    public static HasPermOrgResult getAllPermOrgsByUserId(String appId, String entityId, String permItemId, long userId) {
        return PermissionServiceHelper.getAllPermOrgs(userId, ORG_VIEW_TYPE, appId, entityId, permItemId);
    }

    /**
     * 当前用户对页面表单是否有指定权限项
     */
    public static boolean hasSpecificPerm(IFormView view, String permItemId) {
        String formId = getFormId(view);
        // Returns a single yes/no for the page's own form rather than a list of organizations.
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), getAppId(view, formId),
                formId, permItemId);
    }

    private static String getFormId(IFormView view) {
        return view.getFormShowParameter().getFormId();
    }

    /**
     * 页面所属应用，未指定时按表单标识前缀（如tctb_xxx属于tctb）
     */
    private static String getAppId(IFormView view, String entityId) {
        // The page's own app id takes priority; an app id is derived from the entity id only when
        // this one is blank.
        String appId = view.getFormShowParameter().getAppId();
        if (StringUtils.isBlank(appId) && entityId != null) {
            // The prefix ends at the first underscore, and an id without an underscore is used
            // whole. A null id leaves the blank app id to be returned as it is.
            appId = entityId.contains("_") ? entityId.substring(0, entityId.indexOf('_')) : entityId;
        }
        return appId;
    }
}
