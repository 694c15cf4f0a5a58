/*
 * Drives the custom data source form and its field picker through a stub form host, checking
 * messages, field states, entry rows and stored records. Each test starts from reset test data
 * with one data source group, one fetch rule and two entity metadata records. The steps must run
 * in order: group, then entity, then generate. Generate is what fills the field rows that field
 * picks and mapping F7s act on. The chooseEntity and pickField helpers work the child views (the
 * entity list, the sub-entity chooser and the field picker) so the parent form gets their results.
 * The row helper finds a field row by its name.
 */
package kd.taxc.tctb.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormHost;

/** Custom data source (tctb_custom_datasource), field picker (tctb_field_select). */
class DataSourceFormsTest {
    /**
     * Form id used both to open the form and to query what a save stored.
     */
    private static final String DS = "tctb_custom_datasource";

    /**
     * Set again before each test, so every test sees fresh primary keys.
     */
    private DynamicObject nsqs;
    private DynamicObject rule;

    @BeforeEach
    void seed() {
        // Clears stored data first, which is why exists on DS is false until the confirmed save.
        TestData.reset();
        nsqs = TestData.save("tctb_datasource_group", "number", "ds_nsqs", "name", "纳税取数");
        rule = TestData.save("tctb_peekrule", "number", "R1", "name", "取数规则一");
        // The first entity has one entry (taxesentryentity) and the second has none, which decides
        // whether choosing it opens the sub-entity chooser.
        TestData.save("bos_formmeta", "number", "itp_proviston_taxes", "name", "计提单", "modeltype", "BillFormModel");
        TestData.save("bos_formmeta", "number", "tpo_declare_main_tsd", "name", "计提底稿", "modeltype", "BillFormModel");
    }

    @Test
    void chooseEntityGenerateFieldsPickBusinessFieldsAndSave() {
        BaseView view = FormHost.open(DS);
        view.getModel().setValue("group", nsqs.getPkValue());
        // Generate and the sub-entity box are both tried before any entity is set, so each gives
        // exactly one message.
        view.itemClick("tbmain", "generate");
        view.click("subname");
        assertEquals(List.of("请选择实体名称"), view.getMessages("error"));
        assertEquals(List.of("请先选择实体名称"), view.getMessages("tip"));

        // The chosen entity has an entry, so a sub-entity chooser opens and gets the entity as its
        // mainEntity parameter.
        chooseEntity(view, "itp_proviston_taxes");
        BaseView sub = view.getLastShownView();
        assertEquals("tctb_datasource_subentity", sub.getFormId());
        assertEquals("itp_proviston_taxes", sub.getFormShowParameter().getCustomParam("mainEntity"));
        // Closing with no pick leaves subname empty, but entityname stays set and the report type
        // stays optional.
        sub.close(); // no sub-entity chosen
        assertEquals("itp_proviston_taxes", view.getModel().getValue("entityname"));
        assertEquals(Boolean.FALSE, view.isMustInput("bblx"));

        // With an entity set, generate fills nine field rows in entity field order, head fields
        // first and the amount field last.
        view.itemClick("tbmain", "generate");
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(List.of("billno", "billstatus", "taxorg", "accountorg", "entitytype", "entitynumber", "startdate", "enddate", "total"),
                rows.stream().map(r -> r.getString("fieldname")).collect(Collectors.toList()));
        DynamicObject total = rows.get(row(view, "total"));
        assertTrue(total.getBoolean("isamount"));
        assertEquals("bqhj", total.getString("accesslogic"));
        // The page cache keeps a note of the entry that was left unlinked; the save later asks
        // about it.
        assertEquals("未关联表单：计提明细", view.getPageCache().get("has_subtips"));

        // The org pick writes the field key and caption onto the header and flags orgstate on the
        // matching row.
        pickField(view, "orgdesc", "taxorg");
        assertEquals("taxorg", view.getModel().getValue("orgfield"));
        assertEquals("税务组织", view.getModel().getValue("orgdesc"));
        assertTrue(rows.get(row(view, "taxorg")).getBoolean("orgstate"));
        pickField(view, "datedesc", "enddate");
        assertTrue(rows.get(row(view, "enddate")).getBoolean("datastate"));
        // Only the one picked date row carries datastate.
        assertEquals(1, rows.stream().filter(r -> r.getBoolean("datastate")).count());

        // save: names missing first, then the unlinked sub-entity is confirmed
        view.itemClick("tbmain", "bar_save");
        // The message list keeps earlier errors, so last() reads the newest one, which names both
        // missing fields.
        assertEquals("有内容未按要求填写：业务名称、适用取数规则", last(view.getMessages("error")));
        view.getModel().setValue("bizname", "计提取数");
        // The fetch rule is a multi-select field, so its value is an array of primary keys.
        view.getModel().setValue("peekrule", new Object[]{rule.getPkValue()});
        view.itemClick("tbmain", "bar_save");
        // Because an entry is unlinked, this save only queues a confirm, and nothing is stored
        // until it is answered Yes.
        assertEquals("存在关联表单未选择，确定不关联吗？", view.getPendingConfirms().get(0).getMessage());
        assertFalse(QueryServiceHelper.exists(DS, null));
        view.answerConfirm(MessageBoxResult.Yes);
        DynamicObject saved = QueryServiceHelper.queryOne(DS, "id,bizname,entityname", null);
        assertEquals("计提取数", saved.getString("bizname"));
        // All nine generated rows are stored with the source.
        assertEquals(9, TestData.load(DS, saved.get("id")).getDynamicObjectCollection("entryentity").size());

        // a second source of the same name in the group is refused
        BaseView again = FormHost.open(DS);
        again.getModel().setValue("group", nsqs.getPkValue());
        chooseEntity(again, "itp_proviston_taxes");
        // Closes the sub-entity chooser that choosing the entity opened.
        again.getLastShownView().close();
        again.getModel().setValue("bizname", "计提取数");
        again.getModel().setValue("peekrule", new Object[]{rule.getPkValue()});
        again.itemClick("tbmain", "bar_save");
        assertEquals("计提取数：纳税取数下已存在相同的业务名称，请修改。", last(again.getMessages("tip")));
    }

    @Test
    void subEntityChooserSetsTheEntryWhoseFieldsThePickerOffers() {
        BaseView view = FormHost.open(DS);
        view.getModel().setValue("group", nsqs.getPkValue());
        chooseEntity(view, "itp_proviston_taxes");
        BaseView sub = view.getLastShownView();
        DynamicObjectCollection entries = sub.getModel().getEntryEntity("entryentity");
        // The chooser lists the entity's entries as number=name rows; this entity has one.
        assertEquals(List.of("taxesentryentity=计提明细"), entries.stream()
                .map(r -> r.getString("number") + "=" + r.getString("name")).collect(Collectors.toList()));
        // Selecting row 0 and pressing OK closes the chooser and writes the entry number into
        // subname.
        sub.selectEntryRow("entryentity", 0);
        sub.click("btnok");
        assertTrue(sub.isClosed());
        assertEquals("taxesentryentity", view.getModel().getValue("subname"));

        // Once subname is set, the field picker also offers that entry's node with its fields.
        view.click("yeardesc");
        TreeView tree = view.getLastShownView().getControl("tv_fields");
        assertEquals(List.of("seq", "taxtype", "amount"), tree.findNode("taxesentryentity").getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
    }

    @Test
    void thirdGenerationEntityFillsPeriodAndOrgAndNeedsReportType() {
        BaseView view = FormHost.open(DS);
        view.getModel().setValue("group", nsqs.getPkValue());
        chooseEntity(view, "tpo_declare_main_tsd");
        // Only the entity list was shown, because this entity has no entries to choose from.
        assertTrue(view.getShownViews().size() == 1, "no entries, no sub-entity form");
        assertEquals(Boolean.TRUE, view.isMustInput("bblx"));
        assertEquals(Boolean.TRUE, view.isEnabled("bblx"));
        // For this entity the date and org fields are filled in when it is chosen, without a
        // generate.
        assertEquals("skssqz", view.getModel().getValue("datefield"));
        assertEquals("税款所属期止", view.getModel().getValue("datedesc"));
        assertEquals("org", view.getModel().getValue("orgfield"));

        view.itemClick("tbmain", "generate");
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        // orElseThrow fails the test if generate gave no row of this name.
        DynamicObject column = rows.stream().filter(r -> "column".equals(r.getString("fieldname"))).findFirst().orElseThrow();
        assertTrue(column.getBoolean("isamount"));
        assertTrue(rows.stream().filter(r -> "org".equals(r.getString("fieldname"))).findFirst().orElseThrow().getBoolean("orgstate"));
    }

    @Test
    void accessMapOnlyOnOneBaseDataField() {
        // A mapping whose target is the org base data, so it fits only base-data org fields.
        DynamicObject orgMap = TestData.save("tctb_accessmap", "number", "M1", "name", "组织映射", "mapobject", "bos_org");
        BaseView view = FormHost.open(DS);
        view.getModel().setValue("group", nsqs.getPkValue());
        chooseEntity(view, "itp_proviston_taxes");
        view.getLastShownView().close();
        view.itemClick("tbmain", "generate");

        // f7Select returns false when the form refuses the pick; billno is not a base-data field.
        assertFalse(view.f7Select("accessmap", row(view, "billno"), new Object[]{orgMap.getPkValue()}));
        assertEquals("实体名称itp_proviston_taxes中：只有字段类型是“基础资料”的字段才可以设置取数映射。", last(view.getMessages("tip")));
        assertTrue(view.f7Select("accessmap", row(view, "taxorg"), new Object[]{orgMap.getPkValue()}));
        assertEquals("请选择映射关系", view.getLastF7Parameter().getCaption());
        // taxorg already holds the mapping, so a second field is refused even though it is base
        // data.
        assertFalse(view.f7Select("accessmap", row(view, "accountorg"), new Object[]{orgMap.getPkValue()}));
        assertEquals("实体名称itp_proviston_taxes中：只能有一个字段设置“取数映射”。", last(view.getMessages("tip")));

        int taxorg = row(view, "taxorg");
        // Makes taxorg the current entry row before its wherestate is changed.
        view.getModel().setEntryCurrentRowIndex("entryentity", taxorg);
        // A row with a fetch mapping may not turn on its filter switch, so the value is set back
        // to false.
        view.getModel().setValue("wherestate", true, taxorg);
        assertEquals("该字段已设置取数映射，不能打开过滤条件开关。", last(view.getMessages("tip")));
        assertFalse(view.getModel().getEntryRowEntity("entryentity", taxorg).getBoolean("wherestate"));
    }

    @Test
    void fieldPickerListsFieldsOfTheKindAndReturnsThePick() {
        // The date picker lists only date fields under billhead. No entry node appears because no
        // sub-entity parameter is passed.
        BaseView picker = openPicker("datedesc");
        TreeView tree = picker.getControl("tv_fields");
        TreeNode head = tree.findNode("billhead");
        assertEquals(List.of("startdate", "enddate"), head.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
        assertNull(tree.findNode("taxesentryentity"));

        // A search keeps only the fields whose caption has the typed text.
        picker.search("searchfield", "止");
        assertEquals(List.of("enddate"), tree.findNode("billhead").getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));

        // A group node is not a field, so OK only gives a tip and the picker stays open.
        picker.selectTreeNode("tv_fields", "billhead");
        picker.click("btnok");
        assertEquals(List.of("请选择有效节点"), picker.getMessages("tip"));
        assertFalse(picker.isClosed());

        picker.selectTreeNode("tv_fields", "enddate");
        picker.click("btnok");
        assertTrue(picker.isClosed());
        // The return data holds the picker kind, the field key and its caption.
        assertEquals(Map.of("fieldtype", "datedesc", "fieldvalue", "enddate", "fieldtext", "所属期止"), picker.getReturnData());
    }

    @Test
    void orgPickerOffersOrgFieldsOnly() {
        BaseView picker = openPicker("orgdesc");
        TreeView tree = picker.getControl("tv_fields");
        assertEquals(List.of("taxorg", "accountorg"), tree.findNode("billhead").getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
        // OK with no node selected gives the same tip as a group node.
        picker.click("btnok");
        assertEquals(List.of("请选择有效节点"), picker.getMessages("tip"));
    }

    /**
     * Opens the picker for the first seeded entity with only a fieldtype and entitynumber, and
     * checks its field tree is present.
     */
    private static BaseView openPicker(String fieldtype) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tctb_field_select");
        p.setCustomParam("fieldtype", fieldtype);
        p.setCustomParam("entitynumber", "itp_proviston_taxes");
        BaseView picker = FormHost.open(p);
        assertNotNull(picker.getControl("tv_fields"));
        return picker;
    }

    /** Clicks the entity name and picks the entity in the form list. */
    private static void chooseEntity(BaseView view, String number) {
        // The entity number must be among the seeded bos_formmeta records, because its id is
        // looked up to make the pick.
        view.click("entityname");
        ListView list = (ListView) view.getLastShownView();
        assertEquals("bos_devp_formtreelistf7", list.getFormId());
        DynamicObject meta = QueryServiceHelper.queryOne("bos_formmeta", "id", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("number", "=", number)});
        list.pick(meta.get("id"));
    }

    /** Clicks a business-field box and picks the field in the field picker. */
    private static void pickField(BaseView view, String descKey, String field) {
        // Reads the picker as the last shown view, so no other view may open between the click and
        // the pick.
        view.click(descKey);
        BaseView picker = view.getLastShownView();
        assertEquals("tctb_field_select", picker.getFormId());
        picker.selectTreeNode("tv_fields", field);
        picker.click("btnok");
    }

    /** Index of the field row of this field name. */
    private static int row(BaseView view, String fieldname) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            if (fieldname.equals(rows.get(i).getString("fieldname"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null for an empty list instead of throwing.
     */
    private static String last(List<String> l) {
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }
}
