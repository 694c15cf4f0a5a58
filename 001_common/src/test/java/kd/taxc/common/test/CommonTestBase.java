/*
 * Base class for the tests below. Before each test it clears the Store and FormHost stubs and sets
 * a fixed current user in RequestContext. Helpers create entities through
 * BusinessDataServiceHelper and save them with SaveServiceHelper, so test data reaches the code
 * under test through the same platform API it reads from.
 */
package kd.taxc.common.test;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormHost;
import kd.bos.stub.Store;

/** Seeds records through the platform API; every test starts from an empty store. */
public abstract class CommonTestBase {

    @BeforeEach
    void resetAll() {
        Store.reset();
        FormHost.reset();
        // The numeric and the string user id are set to the same value; permit stores the numeric
        // one as the owner of each permission row.
        RequestContext.get().setCurrUserId(1_000_000_000_900L);
        RequestContext.get().setUserId("1000000000900");
    }

    protected static DynamicObject newObj(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    protected static DynamicObject save(DynamicObject obj) {
        // Returns the same object it was given, so callers can chain calls and then read its key
        // with id.
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    protected static long id(DynamicObject obj) {
        // The cast expects a saved object whose primary key is a Long.
        return (Long) obj.getPkValue();
    }

    protected static DynamicObject org(String number, String name) {
        DynamicObject org = newObj("bos_org");
        org.set("number", number);
        org.set("name", name);
        // Every seeded org is marked enabled with "1".
        org.set("enable", "1");
        return save(org);
    }

    /** A permission of the current user on an org (0: all orgs) for an entity and permission item. */
    protected static void permit(long orgId, String entity, String permItem) {
        DynamicObject p = newObj("perm_userpermdetail");
        // The permission belongs to whoever is the current user at call time, which is the user
        // set in resetAll.
        p.set("userid", RequestContext.get().getCurrUserId());
        p.set("orgid", orgId);
        p.set("bizappid", "");
        p.set("entitytypeid", entity);
        p.set("permitemid", permItem);
        save(p);
    }
}
