/*
 * Builds the shared data for the org tests. reset() clears the stores, sets the current user and
 * saves taxation system 1 and org view 40. org() then writes each org as entities and as rows in
 * the org tables, and grant() and save() add permission rows and other records. reset() must run
 * before org(), because org() loads taxation system 1 for the tax org's entry row.
 */
package kd.taxc.tctb.formplugin.org;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormHost;
import kd.bos.stub.Store;

/**
 * 测试数据：组织（业务单元与组织结构）、税务组织、税收制度、用户的功能权限。
 */
final class OrgSeed {
    /**
     * User id that reset() puts in the request context and that grant() writes as the holder of
     * every permission row.
     */
    static final long USER = 1_000_000_000_900L;
    /**
     * Permission item ids that grant() stores as they are; the tests pass all three together.
     */
    static final String VIEW = "47150e89000000ac";
    static final String ADD = "47156aff000000ac";
    static final String EDIT = "4715a0df000000ac";

    private OrgSeed() {
    }

    static void reset() {
        // The resets run first, and the user and an org id of 0 go into the request context before
        // anything is saved. The taxation system saved here, with id 1 and number 001, is the one
        // that org(), seedMain and the import rows refer to.
        Store.reset();
        FormHost.reset();
        RequestContext ctx = RequestContext.get();
        ctx.setCurrUserId(USER);
        ctx.setUserId(String.valueOf(USER));
        ctx.setOrgId(0L);
        DynamicObject chn = BusinessDataServiceHelper.newDynamicObject("bd_taxationsys");
        chn.set("id", 1L);
        chn.set("number", "001");
        chn.set("name", "中国");
        chn.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[]{chn});
        DynamicObject view = BusinessDataServiceHelper.newDynamicObject("bos_org_viewschema");
        view.set("id", 40L);
        view.set("number", "40");
        SaveServiceHelper.save(new DynamicObject[]{view});
    }

    /** A saved object of the entity with these field names and values. */
    static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        // Takes alternating field names and values, e.g. ("bd_country", "name", "中国") sets one
        // field. An odd count throws ArrayIndexOutOfBoundsException at the last key, and a
        // non-String key throws ClassCastException.
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /** An org (bos_org and its place in the org structure of view 40) with its tax org for China. */
    static DynamicObject org(long id, String number, String name, Long parent) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", id);
        org.set("number", number);
        org.set("name", name);
        org.set("enable", "1");
        if (parent != null) {
            org.set("parent", parent);
        }
        SaveServiceHelper.save(new DynamicObject[]{org});
        // Besides the entity save, the org also goes into the org tables by plain SQL, with its
        // name under the zh_CN locale.
        DB.execute(DBRoute.basedata, "insert into t_org_org (fid, fnumber, fenable) values (?, ?, '1')", new Object[]{id, number});
        DB.execute(DBRoute.basedata, "insert into t_org_org_l (fpkid, fid, flocaleid, fname) values (?, ?, 'zh_CN', ?)", new Object[]{id, id, name});
        // A top org gets parent 0 and its own number as its long number; a child gets a root
        // prefix before its number. For example, A0101 under A01 gets root.A0101 here and
        // root!A0101 in the structure entity below; the parent's own long number is not used.
        DB.execute(DBRoute.basedata, "insert into t_org_structure (fid, fviewid, forgid, fparentid, flongnumber) values (?, 40, ?, ?, ?)",
                new Object[]{id, id, parent == null ? 0L : parent, parent == null ? number : "root." + number});
        DynamicObject place = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
        place.set("view", 40L);
        place.set("org", id);
        place.set("parent", parent);
        place.set("longnumber", parent == null ? number : "root!" + number);
        SaveServiceHelper.save(new DynamicObject[]{place});
        // The tax org reuses the org id, so loading bastax_taxorg by an org id finds it. Its
        // social code is the fixed prefix plus the org number, e.g. A01 gives 91440300A01.
        DynamicObject taxorg = BusinessDataServiceHelper.newDynamicObject("bastax_taxorg");
        taxorg.set("id", id);
        taxorg.set("org", org);
        taxorg.set("number", number);
        taxorg.set("name", name);
        taxorg.set("taxpayer", name);
        taxorg.set("unifiedsocialcode", "91440300" + number);
        taxorg.set("istaxpayer", false);
        DynamicObjectCollection rows = taxorg.getDynamicObjectCollection("entryentity");
        DynamicObject row = rows.addNew();
        // Depends on reset() having saved taxation system 1.
        row.set("entry_taxationsys", BusinessDataServiceHelper.loadSingle(1L, "bd_taxationsys"));
        row.set("entry_status", "1");
        row.set("entry_istaxpayer", false);
        row.set("entry_taxpayer", name);
        row.set("entry_unifiedsocialcode", "91440300" + number);
        SaveServiceHelper.save(new DynamicObject[]{taxorg});
        return org;
    }

    /** Grants the current user these permission items on the tax main in this org (0: every org). */
    static void grant(long orgId, String entity, String... items) {
        // Saves one permission row per item, each for USER; with no items nothing is saved.
        for (String item : items) {
            DynamicObject p = BusinessDataServiceHelper.newDynamicObject("perm_userpermdetail");
            p.set("userid", USER);
            p.set("orgid", orgId);
            p.set("bizappid", "");
            p.set("entitytypeid", entity);
            p.set("permitemid", item);
            SaveServiceHelper.save(new DynamicObject[]{p});
        }
    }
}
