/*
 * Drives the tax summary scheme, its copied change bill and the org picker opened from the scheme.
 * setUp seeds a parent org and two children through OrgSeed, grants view and edit on the scheme,
 * logs in at the parent, and seeds main data for the parent and the first child only. In the
 * picker a right-tree node is checked as parent and a left-tree org is moved under it. Submit
 * checks the tree, closes the picker and writes entry rows into the scheme's orgrow. The scheme
 * then reacts to tax type, allocation and share settings on those rows, and the last test removes
 * the edit right to check the saved scheme is read-only.
 */
package kd.taxc.tctb.formplugin.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormHost;

/**
 * 汇总纳税方案（含变更单）与组织选择弹窗。
 */
class OrgGroupFormsTest {
    /**
     * Ids shared with TaxInfoHomeTest, so its seedMain helper can seed main data for them. SUB2
     * exists only here.
     */
    static final long ORG = TaxInfoHomeTest.ORG;
    static final long SUB = TaxInfoHomeTest.SUB;
    static final long SUB2 = 1_000_000_000_003L;

    @BeforeEach
    void setUp() {
        OrgSeed.reset();
        OrgSeed.org(ORG, "A01", "总公司", null);
        OrgSeed.org(SUB, "A0101", "分公司", ORG);
        OrgSeed.org(SUB2, "A0102", "二分公司", ORG);
        // Both VIEW and EDIT are granted here. The last test deletes every EDIT grant to see the
        // saved scheme turn read-only.
        OrgSeed.grant(0L, "tctb_org_group_latest", OrgSeed.VIEW, OrgSeed.EDIT);
        RequestContext.get().setOrgId(ORG);
        TaxInfoHomeTest.seedMain(ORG, "A01", "C");
        // SUB2 gets no seedMain call. That is the org the picker later refuses to submit.
        TaxInfoHomeTest.seedMain(SUB, "A0101", "C");
    }

    /** In the picker: picks a left org and adds it under the checked right node. */
    private static void add(BaseView picker, String parent, long org) {
        // Every checked right node is unchecked first, so exactly one parent is checked when btngo
        // moves the left org.
        TreeView right = picker.getControl("tree_right");
        right.getTreeState().getCheckedNodeIds().forEach(id -> picker.checkTreeNode("tree_right", id, false));
        picker.checkTreeNode("tree_right", parent, true);
        picker.selectTreeNode("tree_left", String.valueOf(org));
        picker.click("btngo");
    }

    private static BaseView openPicker(BaseView scheme) {
        scheme.itemClick("toolbarap", "orgselect");
        BaseView picker = scheme.getLastShownView();
        // The toolbar item must open the picker form; later steps act on that view.
        assertEquals("tctb_org_group_select", picker.getFormId());
        return picker;
    }

    /**
     * Orgs are built into a tree under the right root. Submit refuses an org that lacks main data;
     * once it is removed, the picker closes and writes one scheme row per org, linked parent to
     * child.
     */
    @Test
    void pickerAddsOrgsUnderAParentAndSubmitsThemToTheScheme() {
        BaseView scheme = FormHost.open("tctb_org_group_latest");
        scheme.getModel().setValue("taxtype", "zzs");
        BaseView picker = openPicker(scheme);
        TreeView left = picker.getControl("tree_left");
        assertTrue(left.findNode(String.valueOf(SUB)) != null);
        picker.selectTreeNode("tree_left", String.valueOf(ORG));
        picker.click("btngo");
        // btngo with no right node checked gives this tip and moves nothing.
        assertEquals("请在右侧选择一个组织作为上级。", picker.getMessages("tip").get(0));
        // "-1" is the id of the right tree's root, so ORG becomes the top node.
        add(picker, "-1", ORG);
        add(picker, String.valueOf(ORG), SUB);
        add(picker, String.valueOf(ORG), SUB2);
        // 二分公司没有纳税主体信息，不能提交
        picker.click("submit");
        assertFalse(picker.isClosed());
        // The second tip starts with SUB2's name. The message list is passed as the failure text.
        assertTrue(picker.getMessages("tip").get(1).startsWith("二分公司请先在"), picker.getMessages().toString());
        picker.selectTreeNode("tree_right", String.valueOf(SUB2));
        // btnback removes the node selected in the right tree, here SUB2.
        picker.click("btnback");
        picker.click("submit");
        assertTrue(picker.isClosed(), picker.getMessages().toString());

        List<DynamicObject> rows = scheme.getModel().getEntryEntity("orgrow");
        assertEquals(2, rows.size());
        assertEquals(ORG, rows.get(0).getDynamicObject("orgid").getLong("id"));
        // The top row gets declaration "2" at level 1. Its child gets "3", its pid is the parent
        // row's id and issuesbb is set.
        assertEquals("2", rows.get(0).getString("declaration"));
        assertEquals(1, rows.get(0).getInt("level"));
        assertEquals(SUB, rows.get(1).getDynamicObject("orgid").getLong("id"));
        assertEquals("3", rows.get(1).getString("declaration"));
        assertEquals(rows.get(0).getLong("id"), rows.get(1).getLong("pid"));
        assertTrue(rows.get(1).getBoolean("issuesbb"));
    }

    /**
     * Submit with no orgs gives a tip. With only a top org and no children, it gives an error and
     * the picker stays open.
     */
    @Test
    void pickerRefusesASchemeWithoutSubordinates() {
        BaseView scheme = FormHost.open("tctb_org_group_latest");
        scheme.getModel().setValue("taxtype", "zzs");
        BaseView picker = openPicker(scheme);
        picker.click("submit");
        assertEquals("请先添加组织。", picker.getMessages("tip").get(0));
        add(picker, "-1", ORG);
        picker.click("submit");
        assertEquals("存在未设置下级机构的组织，请调整后再保存", picker.getMessages("error").get(0));
        assertFalse(picker.isClosed());
    }

    @Test
    void schemeRulesOnTaxTypeAllocationAndRatio() {
        BaseView scheme = FormHost.open("tctb_org_group_latest");
        // shareid is hidden until the tax type is qysds, which also shows kdqjyqylx.
        assertEquals(Boolean.FALSE, scheme.isVisible("shareid"));
        scheme.getModel().setValue("taxtype", "qysds");
        assertEquals(Boolean.TRUE, scheme.isVisible("shareid"));
        assertEquals(Boolean.TRUE, scheme.isVisible("kdqjyqylx"));
        scheme.getModel().setValue("taxtype", "zzs");
        scheme.getModel().setValue("summaryway", "1");
        // With zzs and summary way "1", the issuesbb column is shown.
        assertEquals(Boolean.TRUE, scheme.isVisible("issuesbb"));
        BaseView picker = openPicker(scheme);
        add(picker, "-1", ORG);
        add(picker, String.valueOf(ORG), SUB);
        picker.click("submit");
        // 分摊方式为固定比例时，每个组织一行分摊比例
        scheme.getModel().setValue("zfjgsefpfs", "2");
        List<DynamicObject> alloc = scheme.getModel().getEntryEntity("entryentity");
        // Two allocation rows, one per scheme org in tree order. The child's ratio starts at zero.
        assertEquals(2, alloc.size());
        assertEquals(SUB, alloc.get(1).getDynamicObject("org").getLong("id"));
        assertEquals(0, BigDecimal.ZERO.compareTo(alloc.get(1).getBigDecimal("ybxmhwbl")));
        // 应补退税额分配方式为“是”时，分摊方式不再提供按销售收入比例
        scheme.getModel().setValue("ybtsehffs", "1");
        // The earlier choice "2" is cleared when the combo's choices change.
        assertTrue(org.apache.commons.lang3.StringUtils.isEmpty((String) scheme.getModel().getValue("zfjgsefpfs")));
        kd.bos.form.field.ComboEdit combo = scheme.getControl("zfjgsefpfs");
        assertFalse(combo.getComboItems().stream().anyMatch(i -> "3".equals(i.getValue())));
        scheme.getModel().setValue("fpxssrfw", "1");
        // fpxssrfw "1" adds choice "4" while "3" stays out.
        assertTrue(combo.getComboItems().stream().anyMatch(i -> "4".equals(i.getValue())));
        assertFalse(combo.getComboItems().stream().anyMatch(i -> "3".equals(i.getValue())));
        // 固定比例超出范围
        scheme.getModel().setValue("fixedratio", new BigDecimal("1.5"));
        assertEquals("\"固定比例值\",超出数值范围(0,1]", scheme.getMessages("error").get(0));
        // The out-of-range value is refused with one error giving the range (0,1], and the field
        // is reset to zero.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) scheme.getModel().getValue("fixedratio")));
    }

    @Test
    void copiedChangeBillStartsUnchanged() {
        BaseView scheme = FormHost.open("tctb_xorg_group");
        scheme.getModel().setValue("taxtype", "zzs");
        scheme.getModel().setValue("version", "V2");
        scheme.getModel().setValue("changestatus", "B");
        // The change bill is saved straight through the save service, bypassing form operations,
        // so it has a key to copy from.
        SaveServiceHelper.save(new DynamicObject[]{scheme.getModel().getDataEntity(true)});
        BaseView copy = FormHost.openCopy("tctb_xorg_group", scheme.getModel().getDataEntity().getPkValue());
        assertEquals("zzs", copy.getModel().getValue("taxtype"));
        assertTrue(org.apache.commons.lang3.StringUtils.isEmpty((String) copy.getModel().getValue("version")));
        // The copy keeps the tax type but clears the version and restarts as unchanged.
        assertEquals(kd.taxc.bdtaxr.common.enums.changemodel.BizChangeStatusEnum.UNCHANGE.getValue(), copy.getModel().getValue("changestatus"));
    }

    /**
     * Unsharing the only child clears the share flag on its parent and changes both rows' codes.
     * After saving, removing the edit right makes the reopened scheme read-only.
     */
    @Test
    void shareFlagRollsUpAndSavedSchemeIsReadOnlyWithoutEditRight() {
        BaseView scheme = FormHost.open("tctb_org_group_latest");
        scheme.getModel().setValue("taxtype", "qysds");
        BaseView picker = openPicker(scheme);
        add(picker, "-1", ORG);
        add(picker, String.valueOf(ORG), SUB);
        picker.click("submit");
        List<DynamicObject> rows = scheme.getModel().getEntryEntity("orgrow");
        // With qysds, the top row and the child row get different kdqjyqylx codes.
        assertEquals("210", rows.get(0).getString("kdqjyqylx"));
        assertEquals("311", rows.get(1).getString("kdqjyqylx"));
        // 下级均不分享时，归集主体也不分享
        scheme.selectEntryRow("orgrow", 1);
        // The child row is selected first, then unshared. The parent row's flag and both rows'
        // codes follow.
        scheme.getModel().setValue("shareid", false, 1);
        assertFalse(rows.get(0).getBoolean("shareid"));
        assertEquals("220", rows.get(0).getString("kdqjyqylx"));
        assertEquals("312", rows.get(1).getString("kdqjyqylx"));
        DynamicObject taxOrg = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(ORG, "bastax_taxorg");
        // The parent's tax org is marked as a taxpayer before saving.
        taxOrg.set("istaxpayer", true);
        SaveServiceHelper.save(new DynamicObject[]{taxOrg});
        scheme.getModel().setValue("number", "FA01");
        scheme.getModel().setValue("name", "所得税方案");
        scheme.getModel().setValue("effectdate", new java.util.GregorianCalendar(2024, 0, 1).getTime());
        kd.bos.entity.operate.result.OperationResult saveResult = scheme.invokeOperation("save");
        // The operation result's message is the failure text.
        assertTrue(saveResult.isSuccess(), saveResult.getMessage());
        // Deleting every EDIT grant leaves only VIEW. The scheme is reopened from the store after
        // that.
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("perm_userpermdetail",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("permitemid", "=", OrgSeed.EDIT)});
        BaseView saved = FormHost.openBill("tctb_org_group_latest", scheme.getModel().getDataEntity().getPkValue());
        assertEquals(Boolean.FALSE, saved.isEnabled("button_save"));
        // Both the save button and the org picker entry are disabled.
        assertEquals(Boolean.FALSE, saved.isEnabled("orgselect"));
    }
}
