// Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.permission.PermissionServiceHelper (written from this project's calls).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Function permissions from the store; no record, no permission. Entity {@value #ENTITY}, one record per grant:
 * <ul>
 * <li>userid (long): the user (bos_user id)</li>
 * <li>orgid (long): the organisation (bos_org id); 0 grants it in every organisation</li>
 * <li>bizappid (text): the application (number or id); blank matches every application</li>
 * <li>entitytypeid (text): the entity or form id, e.g. "tctb_tax_main"</li>
 * <li>permitemid (text): the permission item, e.g. "47150e89000000ac" (view)</li>
 * </ul>
 */
public class PermissionServiceHelper {
    public static final String ENTITY = "perm_userpermdetail";

    private PermissionServiceHelper() {
    }

    private static DynamicObjectCollection grants(long userId, String appId, String entityNum, String permItemId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "userid,orgid,bizappid,entitytypeid,permitemid",
                new QFilter[]{new QFilter("userid", "=", userId), new QFilter("entitytypeid", "=", entityNum),
                        new QFilter("permitemid", "=", permItemId)});
        DynamicObjectCollection out = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        for (DynamicObject r : rows) {
            String app = r.getString("bizappid");
            if (app == null || app.trim().isEmpty() || appId == null || app.equals(appId)) {
                out.add(r);
            }
        }
        return out;
    }

    /** True when the user holds the permission item on the entity in some organisation. */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return !grants(userId, appId, entityNum, permItemId).isEmpty();
    }

    /** True when the user holds the permission item on the entity in the organisation. */
    public static boolean checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        for (DynamicObject r : grants(userId, appId, entityNum, permItemId)) {
            long org = r.getLong("orgid");
            if (org == 0L || org == orgId) {
                return true;
            }
        }
        return false;
    }

    /** The organisations where the user holds the permission item (all of them when a grant has org 0). */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        Set<Long> orgs = new LinkedHashSet<>();
        boolean all = false;
        for (DynamicObject r : grants(userId, appId, entityNum, permItemId)) {
            long org = r.getLong("orgid");
            if (org == 0L) {
                all = true;
            } else {
                orgs.add(org);
            }
        }
        if (all) {
            for (DynamicObject o : QueryServiceHelper.query("bos_org", "id", new QFilter[0])) {
                orgs.add(o.getLong("id"));
            }
        }
        return new HasPermOrgResultImpl(all, new ArrayList<>(orgs));
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
                                                  String permItemId) {
        return getAllPermOrgs(userId, appId, entityNum, permItemId);
    }

    /** Ids of the grants as listed (for callers that show them). */
    public static List<Long> getPermOrgIds(long userId, String appId, String entityNum, String permItemId) {
        return getAllPermOrgs(userId, appId, entityNum, permItemId).getHasPermOrgs();
    }
}
