// Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.org.OrgUnitServiceHelper (written from this project's calls).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Organisations from the store. Records read:
 * <ul>
 * <li>bos_org: id, number, name, enable ("1" enabled), parent (bos_org). The root organisation has the fixed id
 * {@link #ROOT_ORG_ID} (100000), as on the platform.</li>
 * <li>bos_org_viewschema (an organisation view): id, number.</li>
 * <li>bos_org_structure (an org placed in a view): view (bos_org_viewschema), org (bos_org), parent (bos_org),
 * longnumber, isleaf.</li>
 * </ul>
 */
public class OrgUnitServiceHelper {
    public static final long ROOT_ORG_ID = 100000L;

    private OrgUnitServiceHelper() {
    }

    public static long getRootOrgId() {
        return ROOT_ORG_ID;
    }

    /** Ids of the organisations in the view with this number (only enabled ones unless includeDisabled). */
    public static List<Long> getAllOrgByViewNumber(String viewNumber, boolean includeDisabled) {
        DynamicObjectCollection views = QueryServiceHelper.query("bos_org_viewschema", "id",
                new QFilter[]{new QFilter("number", "=", viewNumber)});
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject v : views) {
            ids.addAll(getAllOrgByViewId(v.getLong("id"), includeDisabled));
        }
        return new ArrayList<>(ids);
    }

    /** Ids of the organisations in the view (only enabled ones unless includeDisabled), by long number. */
    public static List<Long> getAllOrgByViewId(long viewId, boolean includeDisabled) {
        QFilter f = new QFilter("view", "=", viewId);
        if (!includeDisabled) {
            f.and(new QFilter("org.enable", "=", "1"));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_org_structure", "org", new QFilter[]{f}, "longnumber");
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject r : rows) {
            long id = r.getLong("org");
            if (id != 0L) {
                ids.add(id);
            }
        }
        return new ArrayList<>(ids);
    }
}
