// Stand-in for the Kingdee tax module micro-service SharingSchemeAutoSharService of the bdtaxr app (written from this project's calls).
package kd.taxc.bdtaxr.mservice.sharingscheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Automatic sharing schemes: a parent org's scheme lists the child orgs that share its data.
 * <p>
 * Data: entity "bdtaxr_autosharescheme" (org = the owning parent, a bos_org; enable "1" in use; entry "entryentity"
 * with "org" = a member org). An org's parent is its parent in the tax org view (t_org_structure rows of view 40:
 * forgid, fparentid).
 */
public class SharingSchemeAutoSharService {

    public static final String ENTITY = "bdtaxr_autosharescheme";
    private static final long TAX_VIEW_ID = 40L;

    /**
     * How the org stands towards its parent's scheme. Keys: getCurrentParent (Long, 0 when none), isChangedParent
     * (the org is in a scheme of an org that is no longer its parent), hasOldSharingScheme / includedOldSharingScheme
     * (such an old scheme exists / holds the org), hasNewSharingScheme / includedNewSharingScheme (the current parent
     * has a scheme in use / it holds the org).
     */
    public Map<String, Object> getJudgeConditions(Long orgId) {
        Long parent = currentParent(orgId);
        DynamicObject newScheme = parent == 0L ? null : schemeOf(parent);
        List<DynamicObject> oldSchemes = oldSchemes(orgId, parent);
        Map<String, Object> result = new HashMap<>(8);
        result.put("getCurrentParent", parent);
        result.put("isChangedParent", !oldSchemes.isEmpty());
        result.put("hasOldSharingScheme", !oldSchemes.isEmpty());
        result.put("includedOldSharingScheme", !oldSchemes.isEmpty());
        result.put("hasNewSharingScheme", newScheme != null);
        result.put("includedNewSharingScheme", newScheme != null && holds(newScheme, orgId));
        return result;
    }

    /** Puts the org into its current parent's scheme. */
    public ApiResult addToSharingScheme(Long orgId) {
        Long parent = currentParent(orgId);
        DynamicObject scheme = parent == 0L ? null : schemeOf(parent);
        if (scheme == null) {
            return ApiResult.fail("no sharing scheme of the parent org");
        }
        if (!holds(scheme, orgId)) {
            scheme.getDynamicObjectCollection("entryentity").addNew().set("org", orgId);
            SaveServiceHelper.save(new DynamicObject[]{scheme});
        }
        return ApiResult.success(scheme.getPkValue());
    }

    /** Takes the org out of the schemes of orgs that are no longer its parent. */
    public ApiResult removeFromOldSharingScheme(Long orgId) {
        List<DynamicObject> oldSchemes = oldSchemes(orgId, currentParent(orgId));
        for (DynamicObject scheme : oldSchemes) {
            scheme.getDynamicObjectCollection("entryentity").removeIf(row -> orgId.equals(refId(row.get("org"))));
        }
        if (!oldSchemes.isEmpty()) {
            SaveServiceHelper.save(oldSchemes.toArray(new DynamicObject[0]));
        }
        return ApiResult.success(oldSchemes.size());
    }

    private Long currentParent(Long orgId) {
        try (DataSet ds = DB.queryDataSet(getClass().getName(), DBRoute.basedata,
                "select fparentid from t_org_structure where forgid = ? and fviewid = ?", new Object[]{orgId, TAX_VIEW_ID})) {
            if (ds.hasNext()) {
                Row row = ds.next();
                Long parent = row.getLong("fparentid");
                return parent == null ? 0L : parent;
            }
        }
        return 0L;
    }

    private DynamicObject schemeOf(Long ownerOrgId) {
        DynamicObject[] schemes = BusinessDataServiceHelper.load(ENTITY, "id,org,enable,entryentity,entryentity.org",
                new QFilter[]{new QFilter("org.id", "=", ownerOrgId), new QFilter("enable", "=", "1")});
        return schemes.length == 0 ? null : schemes[0];
    }

    private List<DynamicObject> oldSchemes(Long orgId, Long parent) {
        DynamicObject[] schemes = BusinessDataServiceHelper.load(ENTITY, "id,org,enable,entryentity,entryentity.org",
                new QFilter[]{new QFilter("entryentity.org.id", "=", orgId)});
        List<DynamicObject> result = new ArrayList<>(schemes.length);
        for (DynamicObject scheme : schemes) {
            if (!parent.equals(refId(scheme.get("org"))) && holds(scheme, orgId)) {
                result.add(scheme);
            }
        }
        return result;
    }

    private static boolean holds(DynamicObject scheme, Long orgId) {
        return scheme.getDynamicObjectCollection("entryentity").stream().anyMatch(row -> orgId.equals(refId(row.get("org"))));
    }

    private static Long refId(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? null : Long.valueOf(value.toString());
    }
}
