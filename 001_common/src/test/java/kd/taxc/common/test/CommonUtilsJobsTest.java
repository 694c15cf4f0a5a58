/*
 * Tests the template lookup, org checks, org and org-tree utilities, and tax calendar deadlines
 * against the stub store. Helpers seed an org as a bos_org entity, and sqlOrg also writes it as
 * rows of the org tables in view 40 through DB.execute. taxOrg and taxMain then add its tax org
 * and its tax main record with one tax type row. Each test seeds its own data, relying on the
 * reset in the base class, and asserts on returned values, tree nodes or view messages.
 */
package kd.taxc.common.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.FormHost;
import kd.taxc.common.constant.TemplateTypeConstant;
import kd.taxc.common.org.OrgCheckUtil;
import kd.taxc.common.template.TemplateUtils;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.OrgUtils;
import kd.taxc.common.util.RegisterAddressUtil;
import kd.taxc.common.util.TreeUtils;

/** Template utilities, org checks, org utilities, org tree utilities, tax calendar dates. */
public class CommonUtilsJobsTest extends CommonTestBase {
    /**
     * Permission item passed to permit for each org a check should let through.
     */
    private static final String VIEW_PERM = "47150e89000000ac";

    /** An org of the tax org view 40: a bos_org record and its rows in the org tables. */
    private DynamicObject sqlOrg(String number, String name, boolean enabled, long parentId) {
        DynamicObject org = org(number, name);
        long id = id(org);
        // The org table rows reuse the bos_org primary key as fid, so entity lookups and SQL
        // lookups find the same id. Enabled is stored as "1" or "0".
        DB.execute(DBRoute.basedata, "insert into t_org_org (fid, fnumber, fenable) values (?, ?, ?)", new Object[]{id, number, enabled ? "1" : "0"});
        DB.execute(DBRoute.basedata, "insert into t_org_org_l (fpkid, fid, flocaleid, fname) values (?, ?, 'zh_CN', ?)", new Object[]{id, id, name});
        // One structure row in view 40 per org; the org id is both fid and forgid, the parent is 0
        // for a root, and the long number is just the org number.
        DB.execute(DBRoute.basedata, "insert into t_org_structure (fid, fviewid, forgid, fparentid, flongnumber) values (?, 40, ?, ?, ?)",
                new Object[]{id, id, parentId, number});
        return org;
    }

    private DynamicObject taxOrg(DynamicObject org, String status, boolean taxpayer) {
        DynamicObject t = newObj("bastax_taxorg");
        // The tax org shares the primary key of its org.
        t.set("id", org.getPkValue());
        t.set("org", org);
        t.set("status", status);
        t.set("istaxpayer", taxpayer);
        return save(t);
    }

    private DynamicObject taxMain(DynamicObject org, DynamicObject taxOrg, String taxtype, String enable) {
        DynamicObject m = newObj("tctb_tax_main");
        m.set("orgid", org);
        m.set("taxorg", taxOrg);
        m.set("billstatus", "C");
        // Exactly one tax type row with its enable flag; the billstatus "C" is set on the header.
        DynamicObject row = m.getDynamicObjectCollection("categoryentryentity").addNew();
        row.set("taxtype", taxtype);
        row.set("enable", enable);
        return save(m);
    }

    private static BaseView page(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return FormHost.open(p);
    }

    @Test
    void templateOfTypeAndPeriodAndItsEntities() {
        DynamicObject type = newObj("tctb_template_type");
        type.set("number", TemplateTypeConstant.ZZSYBNSR);
        type.set("maintable", "tcvat_nsrxx");
        // Two entities in this order; the assertion below expects queryEntityByTypeId to keep it.
        for (String[] e : new String[][]{{"tcvat_nsrxx", "纳税人信息"}, {"tcvat_sb_fb1", "附表一"}}) {
            DynamicObject row = type.getDynamicObjectCollection("entryentity").addNew();
            row.set("entityid", e[0]);
            row.set("entityname", e[1]);
        }
        save(type);
        DynamicObject old = newObj("tctb_template");
        old.set("number", "T2019");
        old.set("type", type);
        old.set("startdate", DateUtils.stringToDate("2019-04-01"));
        // The old template covers 2019-04-01 to 2021-12-31, and the new one below has no end date.
        old.set("enddate", DateUtils.stringToDate("2021-12-31"));
        save(old);
        DynamicObject now = newObj("tctb_template");
        now.set("number", "T2022");
        now.set("type", type);
        now.set("startdate", DateUtils.stringToDate("2022-01-01"));
        save(now);

        String typeId = String.valueOf(type.getPkValue());
        Map<String, String> entities = TemplateUtils.queryEntityByTypeId(typeId);
        assertEquals(List.of("tcvat_nsrxx", "tcvat_sb_fb1"), new ArrayList<>(entities.keySet()));
        // A 2024 period falls only in the open-ended T2022 template, a 2020 period only in T2019,
        // and a 2018 period precedes every start date, so it finds none.
        assertEquals("T2022", TemplateUtils.getTemplateObject(typeId, DateUtils.stringToDate("2024-01-01"), DateUtils.stringToDate("2024-01-31")).getString("number"));
        assertEquals("T2019", TemplateUtils.getTemplateObject(typeId, DateUtils.stringToDate("2020-01-01"), DateUtils.stringToDate("2020-01-31")).getString("number"));
        assertNull(TemplateUtils.getTemplateObject(typeId, DateUtils.stringToDate("2018-01-01"), DateUtils.stringToDate("2018-01-31")));
        // The main table is read from the template's type.
        assertEquals("tcvat_nsrxx", TemplateUtils.getMainTableByTemplateId((Long) now.getPkValue()));
        assertEquals("一般纳税人增值税及附加税费", TemplateTypeConstant.getMap().get(TemplateTypeConstant.ZZSYBNSR));
    }

    @Test
    void specialRowsAreNumberedOneByOne() {
        for (String name : new String[]{"甲", "乙"}) {
            DynamicObject o = newObj("tcvvt_clique_info");
            o.set("taxername", name);
            save(o);
        }
        // An empty QFilter array selects every row.
        List<Map<String, String>> rows = TemplateUtils.dataToMapSpecial("tcvvt_clique_info", "#", new QFilter[0]);
        // Keys have the form prefix#n#field with n counting rows from 1 in row order; the prefix
        // is the one asserted here, not the queried entity name.
        assertEquals("甲", rows.get(0).get("tcvvt_clique_mcinfo#1#taxername"));
        assertEquals("乙", rows.get(1).get("tcvvt_clique_mcinfo#2#taxername"));
    }

    @Test
    void licenceRefusesOrgCheck() {
        DynamicObject org = sqlOrg("A01", "甲公司", true, 0);
        taxMain(org, taxOrg(org, "1", true), "qysds", "1");
        BaseView view = page("tccit_mainpage");
        permit(id(org), "tccit_mainpage", VIEW_PERM);
        // The org is fully set up, yet check returns true along with the licence error, so true
        // marks a blocked org.
        assertTrue(OrgCheckUtil.check(view, String.valueOf(id(org)), "tccit", "qysds"));
        assertEquals(List.of("当前组织没有该应用的许可，请联系管理员。"), view.getMessages("error"));
    }

    @Test
    void checksBehindTheLicence() {
        DynamicObject ok = sqlOrg("A01", "甲公司", true, 0);
        taxMain(ok, taxOrg(ok, "1", true), "qysds", "1");
        DynamicObject off = sqlOrg("A02", "乙公司", true, 0);
        taxOrg(off, "0", true);
        DynamicObject notPayer = sqlOrg("A03", "丙公司", true, 0);
        taxOrg(notPayer, "1", false);
        DynamicObject stopped = sqlOrg("A04", "丁公司", true, 0);
        taxMain(stopped, taxOrg(stopped, "1", true), "qysds", "0");
        DynamicObject noRight = sqlOrg("A05", "戊公司", true, 0);
        // Every org except noRight gets the view permission.
        for (DynamicObject o : new DynamicObject[]{ok, off, notPayer, stopped}) {
            permit(id(o), "tccit_mainpage", VIEW_PERM);
        }
        BaseView view = page("tccit_mainpage");
        // withoutLicenseCheck returns false only for the org that passes every check; each failing
        // org adds one error.
        assertFalse(OrgCheckUtil.withoutLicenseCheck(view, String.valueOf(id(ok)), "tccit", "qysds"));
        assertTrue(OrgCheckUtil.withoutLicenseCheck(view, String.valueOf(id(off)), "tccit", "qysds"));
        assertTrue(OrgCheckUtil.withoutLicenseCheck(view, String.valueOf(id(notPayer)), "tccit", "qysds"));
        assertTrue(OrgCheckUtil.withoutLicenseCheck(view, String.valueOf(id(stopped)), "tccit", "qysds"));
        assertTrue(OrgCheckUtil.withoutLicenseCheck(view, String.valueOf(id(noRight)), "tccit", "qysds"));
        // One message per failing org, in call order. Status "0" means not enabled, istaxpayer
        // false means not a taxpayer, a tax type row with enable "0" means the tax type is not
        // enabled, and no permit means no permission.
        assertEquals(List.of("“乙公司”组织尚未启用。", "组织“丙公司”不是纳税人，请先在“税务组织”中维护。",
                "“丁公司”组织企业所得税税种尚未启用。", "当前用户无组织“戊公司”的操作权限，如需操作,请联系管理员进行用户授权。"),
                view.getMessages("error"));
        assertTrue(OrgCheckUtil.isTaxPayer(id(ok)));
        assertFalse(OrgCheckUtil.isTaxPayer(id(notPayer)));
        // A valid org passed in comes back as the default.
        assertEquals(id(ok), OrgCheckUtil.setDefaultOrg(view, id(ok), null));
    }

    @Test
    void orgNamesStatesAndViewTree() {
        DynamicObject root = sqlOrg("A01", "甲公司", true, 0);
        taxOrg(root, "1", true);
        DynamicObject schema = newObj("bos_org_viewschema");
        // Schema "40", marked default, matching the view id sqlOrg writes.
        schema.set("number", "40");
        schema.set("isdefault", "1");
        schema.set("treetype", "40");
        save(schema);
        DynamicObject node = newObj("bos_org_structure");
        node.set("view", schema);
        node.set("org", root);
        node.set("longnumber", "A01");
        save(node);

        assertEquals("甲公司", OrgUtils.getOrgNameById(String.valueOf(id(root))));
        assertEquals("1", OrgUtils.getOrgStatusById(String.valueOf(id(root))));
        // An id with no org gives an empty string, not null.
        assertEquals("", OrgUtils.getOrgStatusById("42"));
        assertEquals(id(schema), OrgUtils.getDefaultViewSchemaInfoId());
        Map<String, Map<String, String>> orgs = OrgUtils.getAllOrgByViewId(id(schema));
        assertEquals("A01", orgs.get(String.valueOf(id(root))).get("number"));
        assertEquals(Map.of(String.valueOf(id(root)), "甲公司"), OrgUtils.queryOrgMap());
        // Structure pkids and org ids convert in both directions through the node saved above.
        List<String> pkids = OrgUtils.getStructurePkidsByOrgId(List.of(String.valueOf(id(root))));
        assertEquals(List.of(String.valueOf(id(node))), pkids);
        assertEquals(List.of(String.valueOf(id(root))), OrgUtils.getOrgIdByStructurePkids(pkids));

        BaseView view = page("tctb_org_tree_page");
        TreeView tree = new TreeView();
        tree.setKey("treeview");
        tree.setView(view);
        // The tree is filled from the orgs of the default view, so the root can be found by its
        // org id with its name as text.
        OrgUtils.buildOrgTree(view, tree, view.getPageCache());
        assertEquals("甲公司", tree.findNode(String.valueOf(id(root))).getText());
    }

    @Test
    void viewSchemaOrgTreeHasTheRootOnTop() {
        // A schema with no number, so this test does not depend on view 40.
        DynamicObject schema = save(newObj("bos_org_viewschema"));
        DynamicObject root = org("A01", "甲公司");
        for (DynamicObject o : new DynamicObject[]{root, org("A0101", "甲分公司"), org("A0102", "乙分公司")}) {
            DynamicObject node = newObj("bos_org_structure");
            node.set("view", schema);
            node.set("org", o);
            // The root has no parent; the two branches hang under it.
            node.set("parent", o == root ? null : root);
            node.set("longnumber", o.getString("number"));
            save(node);
        }
        Map<String, Map<String, String>> orgs = OrgUtils.getAllOrgByViewId(id(schema));
        // createChildNodes starts from the root id and attaches children from the parent map, so
        // the returned node is the root.
        TreeNode top = OrgUtils.createChildNodes(OrgUtils.getOrgTreeMap(orgs), String.valueOf(id(root)), OrgUtils.createTreeNode(orgs));
        assertEquals("甲公司", top.getText());
        // Children follow the order of the seeded structure rows.
        assertEquals(List.of("甲分公司", "乙分公司"), top.getChildren().stream().map(TreeNode::getText).collect(Collectors.toList()));
    }

    @Test
    void orgGroupDetailsOfTheTaxType() {
        DynamicObject head = sqlOrg("A01", "甲公司", true, 0);
        DynamicObject branch = sqlOrg("A0101", "甲分公司", true, id(head));
        sqlOrg("B01", "乙公司", true, 0);
        DynamicObject group = newObj("tctb_org_group_latest");
        group.set("status", "2");
        group.set("taxtype", "zzs");
        group.set("effectdate", DateUtils.stringToDate("2020-01-01"));
        // The head row gets declaration "2" and the branch row "3"; both name the head as
        // collecting org.
        for (Object[] r : new Object[][]{{head, "2"}, {branch, "3"}}) {
            DynamicObject row = group.getDynamicObjectCollection("orgrow").addNew();
            row.set("orgid", r[0]);
            row.set("orgname", ((DynamicObject) r[0]).getString("name"));
            row.set("declaration", r[1]);
            row.set("collectorg", String.valueOf(id(head)));
        }
        save(group);
        // Only the branch comes back, the row with declaration "3".
        assertEquals(List.of(id(branch)), OrgUtils.queryOrgGroupDetailForCollected("zzs").stream()
                .map(o -> o.getLong("orgid")).collect(Collectors.toList()));
        // The node list holds both root orgs, including 乙公司, which has no group row, but not the
        // branch.
        assertEquals(List.of("甲公司", "乙公司"), OrgUtils.getOrgGroupAllNodeList("zzs").stream()
                .map(TreeNode::getText).collect(Collectors.toList()));
        // Queried by the collecting org as of 2024-06-30, after the 2020 effective date, both rows
        // are found.
        assertEquals(2, OrgUtils.queryOrgGroupDetailForCollectedOrg("zzs", String.valueOf(id(head)), "2024-06-30").size());
        assertTrue(OrgUtils.queryOrgGroupDetailForCollected("qysds").isEmpty());
    }

    @Test
    void orgListsAndTreeNavigation() {
        DynamicObject root = sqlOrg("A01", "甲公司", true, 0);
        // The branch is disabled in the org table, so getOrgLists leaves it out and the
        // IncludeDisabled variant keeps it.
        DynamicObject child = sqlOrg("A0101", "甲分公司", false, id(root));
        assertEquals(List.of("甲公司"), names(TreeUtils.getOrgLists()));
        assertEquals(List.of("甲公司", "甲分公司"), names(TreeUtils.getOrgListsIncludeDisabled()));
        // The enabled org reads as status "2".
        assertEquals("2", TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("number", "A01")).get(0).getString("status"));
        DynamicObjectCollection none = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("id", id(child)));
        assertEquals(1, none.size());
        // A query on the disabled branch still returns one row, whose id is 0.
        assertEquals(0L, none.get(0).getLong("id"));

        BaseView view = page("tctb_tree_page");
        TreeView tree = new TreeView();
        tree.setKey("treeview");
        tree.setView(view);
        List<TreeNode> nodes = new ArrayList<>();
        // Flat nodes as (parent, id, text): 1 is the root, 2 is under 1, and 3 is under 2.
        nodes.add(new TreeNode("", "1", "甲公司"));
        nodes.add(new TreeNode("1", "2", "甲分公司"));
        nodes.add(new TreeNode("2", "3", "甲车间"));
        TreeUtils.build(tree, nodes, view.getPageCache(), true);
        // Node 3 sits two levels deep and is still found.
        assertEquals("3", TreeUtils.getTreeNode(view.getPageCache(), tree, "3").getId());
        TreeUtils.checkNode(view.getPageCache(), tree, "2");
        // checkNode moves the focus to the given node, and checkFirstNode then moves it to the
        // root.
        assertEquals("2", tree.getTreeState().getFocusNodeId());
        TreeUtils.checkFirstNode(view.getPageCache(), tree);
        assertEquals("1", tree.getTreeState().getFocusNodeId());
        // The parent is the segment before the last one of the dotted long number.
        assertEquals("2", TreeUtils.getParentIdByLongNumber("1.2.3"));
    }

    private static List<String> names(DynamicObjectCollection orgs) {
        return orgs.stream().map(o -> o.getString("name")).collect(Collectors.toList());
    }

    @Test
    void deadlineFromTheCalendarOfTheRegisteredProvince() {
        DynamicObject level = newObj("bd_admindivisionlevel");
        // Level 1 marks the division as a province.
        level.set("level", 1);
        save(level);
        DynamicObject province = newObj("bd_admindivision");
        province.set("name", "广东省");
        province.set("basedatafield", level);
        save(province);
        DynamicObject org = org("A01", "甲公司");
        DynamicObject main = taxMain(org, taxOrg(org, "1", true), "zzs", "1");
        // The registered address holds the province id as text; the deadline "aysb" goes on the
        // tax type row.
        main.set("registeraddress", String.valueOf(province.getPkValue()));
        main.getDynamicObjectCollection("categoryentryentity").get(0).set("deadline", "aysb");
        save(main);
        DynamicObject calendar = newObj("tpo_tax_calendar");
        calendar.set("year", "2026");
        DynamicObject row = calendar.getDynamicObjectCollection("entryentity").addNew();
        row.set("provinces", province);
        row.set("taxtype", "1");
        row.set("methods", "2");
        // The calendar row is for 2026 and this province, with tax type "1" and method "2"; the
        // March deadline is written as text.
        row.set("march", "3月16日");
        save(calendar);

        Date date = RegisterAddressUtil.findOrgApplyTypeTaxTypeWithQueryDateEndDate(id(org), "2", "1", DateUtils.stringToDate("2026-03-05"));
        // A query date in March 2026 picks the March column, so 3月16日 becomes 2026-03-16.
        assertEquals("2026-03-16", DateUtils.format(date));
        List<Map<String, Object>> periods = RegisterAddressUtil.findOrgApplyTypeTaxTypeEndDate(id(org), "zzs", DateUtils.stringToDate("2026-03-05"));
        assertEquals(1, periods.size());
        assertEquals("month", periods.get(0).get("taxlimit"));
        // The period returned is the previous month, February 2026, which ends on the 28th.
        assertEquals("2026-02-01~2026-02-28", DateUtils.format((Date) periods.get(0).get("startdate")) + "~" + DateUtils.format((Date) periods.get(0).get("enddate")));
        KDBizException noCalendar = assertThrows(KDBizException.class, () -> RegisterAddressUtil.findOrgApplyTypeTaxTypeWithQueryDateEndDate(
                id(org), "2", "1", DateUtils.stringToDate("2027-03-05")));
        assertEquals("请前往“税务政策运维>税务日历”中维护组织“甲公司”税务日历。", noCalendar.getMessage());
        // With every filter null and month 3, a date still resolves for 2026.
        assertNotNull(RegisterAddressUtil.getCalendarDate(2026, RegisterAddressUtil.queryCalender(null, null, null, null, null, 3)));
    }
}
