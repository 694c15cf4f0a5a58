package kd.taxc.tctb.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormHost;
import kd.bos.stub.Store;

/**
 * Test data for the tctb forms: an empty store, a logged-in user of an org, and records saved as the platform
 * would hold them.
 */
final class TestData {
    /**
     * One fixed user for both the request context and every grant.
     */
    static final long USER = 9001L;

    private TestData() {
    }

    /** Empties the store and logs USER in to a new org; returns that org. */
    static DynamicObject reset() {
        // Store and form host are reset before the org is saved, so the org is the first record.
        Store.reset();
        FormHost.reset();
        DynamicObject org = save("bos_org", "number", "ORG1", "name", "组织一");
        // Forms opened afterwards run as USER in this org.
        RequestContext.get().setCurrUserId(USER);
        RequestContext.get().setOrgId(org.getLong("id"));
        return org;
    }

    /** Saves a new record of the entity with the given field values (name, value, name, value...). */
    static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject(entity);
        // Values are read in pairs. An odd count throws ArrayIndexOutOfBoundsException on the last
        // name, and a non-String name throws ClassCastException.
        for (int i = 0; i < nameValues.length; i += 2) {
            d.set((String) nameValues[i], nameValues[i + 1]);
        }
        // The returned object is the one saved, so its pk can be read right after.
        SaveServiceHelper.save(new DynamicObject[]{d});
        return d;
    }

    /** Grants USER a permission item on an entity in an org (0: every org). */
    static void grant(String app, String entity, String permItem, long orgId) {
        save("perm_userpermdetail", "userid", USER, "orgid", orgId, "bizappid", app, "entitytypeid", entity,
                "permitemid", permItem);
    }

    static DynamicObject load(String entity, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }
}
