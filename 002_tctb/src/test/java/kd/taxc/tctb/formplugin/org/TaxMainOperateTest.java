/*
 * Drives the tax info home page through the form host stub to check how saving, deleting, closing
 * and switching orgs act on the embedded tctb_tax_main bill. Each test starts from a parent org
 * ORG and its child SUB, with the request org set to ORG. Each test grants rights, opens the page
 * and acts on the bill reached through the home page's cache. Results are read back from messages,
 * pending confirms, the page cache and the stored records. The tests cover view-only rights, the
 * sharing-scheme offer on submit and the flow-chart guard.
 */
package kd.taxc.tctb.formplugin.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormHost;

/**
 * 主页对内嵌纳税主体的操作规则、未保存提示、权限与自动共享方案。
 */
class TaxMainOperateTest {
    /**
     * These reuse TaxInfoHomeTest's ids so its seedMain helper writes records for the same orgs
     * seeded here.
     */
    static final long ORG = TaxInfoHomeTest.ORG;
    static final long SUB = TaxInfoHomeTest.SUB;
    private BaseView home;

    @BeforeEach
    void setUp() {
        // Clears orgs and grants left by an earlier test; SUB is created with ORG as its parent,
        // which the sharing-scheme test depends on.
        OrgSeed.reset();
        OrgSeed.org(ORG, "A01", "总公司", null);
        OrgSeed.org(SUB, "A0101", "分公司", ORG);
        // The home page opens on the request org, so every test starts on ORG unless it switches
        // to SUB before opening.
        RequestContext.get().setOrgId(ORG);
    }

    /**
     * The embedded bill's view id is cached under "pageid"; it is looked up from the current home
     * field on every call, so it follows each reopening of the page.
     */
    private BaseView bill() {
        return (BaseView) home.getView(home.getPageCache().get("pageid"));
    }

    /**
     * Takes the newest "operation" message; when there is none it returns the whole message dump,
     * so a failed assertion shows what the page said instead.
     */
    private String lastOperation() {
        List<String> m = home.getMessages("operation");
        return m.isEmpty() ? home.getMessages().toString() : m.get(m.size() - 1);
    }

    /**
     * The null filter counts every stored tax main row, whatever its org.
     */
    private static int records() {
        return BusinessDataServiceHelper.load("tctb_tax_main", "id", null).length;
    }

    @Test
    void operateRulesRefuseAndKeepTheTaxOrgFlagInStep() {
        OrgSeed.grant(0L, "tctb_tax_main", OrgSeed.VIEW, OrgSeed.ADD, OrgSeed.EDIT);
        TaxInfoHomeTest.seedMain(ORG, "A01", "A");
        home = FormHost.open("tctb_tax_info_home");
        // With istaxpayer on, the save stops at the required accounting standard check before
        // anything else.
        bill().getModel().setValue("istaxpayer", true);
        home.itemClick("save");
        assertTrue(lastOperation().startsWith("请填写：适用会计准则或会计制度，"), lastOperation());
        // Turning istaxpayer off and clearing taxorg gets past that check, so the save now stops
        // at the missing tax org.
        bill().getModel().setValue("istaxpayer", false);
        bill().getModel().setValue("taxorg", null);
        home.itemClick("save");
        assertEquals("税务组织信息未生成，请先同步税务组织。", lastOperation());

        // Reopens the page so the delete runs on a fresh bill rather than the one left invalid by
        // the refused saves.
        home = FormHost.open("tctb_tax_info_home");
        // A saved group scheme with a row for ORG makes the delete refuse, and the record count
        // stays at 1.
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("tctb_org_group_latest");
        scheme.getDynamicObjectCollection("orgrow").addNew().set("orgid", ORG);
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        home.itemClick("delete");
        assertEquals("该税务组织已被汇总纳税方案引用，不能删除。", lastOperation());
        assertEquals(1, records());
        // Removing the scheme by its primary key clears the only reference, so the next delete
        // goes through.
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("tctb_org_group_latest",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", scheme.getPkValue())});
        // Setting taxpayerdetail to "1" first lets the test see that a successful delete resets it
        // to "".
        DynamicObject taxorg = BusinessDataServiceHelper.loadSingle(ORG, "bastax_taxorg");
        taxorg.set("taxpayerdetail", "1");
        SaveServiceHelper.save(new DynamicObject[]{taxorg});
        home.itemClick("delete");
        assertEquals(0, records());
        assertEquals("", BusinessDataServiceHelper.loadSingle(ORG, "bastax_taxorg").getString("taxpayerdetail"));
        // A completed delete closes the home page and leaves no return data.
        assertTrue(home.isClosed());
        assertNull(home.getReturnData());
    }

    @Test
    void stateIncomeTaxInUseKeepsTheFederalOneOn() {
        OrgSeed.grant(0L, "tctb_tax_main", OrgSeed.VIEW, OrgSeed.ADD, OrgSeed.EDIT);
        // Taxation system 2 is selected below, so the bill is filled through the hwsentryentity
        // rows.
        OrgSeed.save("bd_taxationsys", "id", 2L, "number", "002", "name", "美国", "enable", "1");
        DynamicObject cit = OrgSeed.save("bd_taxcategory", "number", "USA-CIT", "name", "公司所得税");
        DynamicObject fed = OrgSeed.save("bastax_taxarea", "number", "Fed", "name", "联邦");
        DynamicObject ca = OrgSeed.save("bastax_taxarea", "number", "CA", "name", "加州");
        home = FormHost.open("tctb_tax_info_home");
        BaseView b = bill();
        b.getModel().setValue("taxationsys", 2L);
        // Two rows are created at once and then filled by index 0 and 1.
        b.getModel().batchCreateNewEntryRow("hwsentryentity", 2);
        // Each pair is an area and its enable flag: row 0 is the federal area disabled ("0"), row
        // 1 is the state area enabled ("1").
        Object[][] rows = {{fed, "0"}, {ca, "1"}};
        for (int i = 0; i < rows.length; i++) {
            b.getModel().setValue("hwstaxtype", cit.getPkValue(), i);
            b.getModel().setValue("hwstaxarea", ((DynamicObject) rows[i][0]).getPkValue(), i);
            b.getModel().setValue("hwsenable", rows[i][1], i);
        }
        home.itemClick("save");
        // The refused save stores nothing, so the record count stays 0.
        assertEquals("存在州公司所得税启用情况下，联邦公司所得税不可禁用。", lastOperation());
        assertEquals(0, records());
    }

    @Test
    void unsavedChangeOnCloseAndOnOrgSwitchCanBeKeptOrSaved() {
        OrgSeed.grant(0L, "tctb_tax_main", OrgSeed.VIEW, OrgSeed.ADD, OrgSeed.EDIT);
        home = FormHost.open("tctb_tax_info_home");
        bill().getModel().setValue("legalpeople", "张三");
        home.close();
        // An edited bill turns close into a confirm with callback id "close"; Cancel keeps the
        // page open.
        assertEquals("close", home.getPendingConfirms().get(0).getCallBackId());
        home.answerConfirm(MessageBoxResult.Cancel);
        assertFalse(home.isClosed());
        home.close();
        // The second close leaves a confirm pending; taxationsys is filled before answering, and
        // answering No then stores one record, closes the page and returns ORG.
        bill().getModel().setValue("taxationsys", 1L);
        home.answerConfirm(MessageBoxResult.No);
        assertEquals(1, records());
        assertTrue(home.isClosed());
        assertEquals(ORG, home.getReturnData());

        home = FormHost.open("tctb_tax_info_home");
        // The tree control is taken before the switch so its focus node can be checked after the
        // answer.
        TreeView tree = home.getControl("orgtree");
        bill().getModel().setValue("legalpeople", "李四");
        home.selectTreeNode("orgtree", String.valueOf(SUB));
        // Cancel on the switch prompt leaves both the tree focus and CURRENT_ORG on ORG.
        home.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(String.valueOf(ORG), tree.getTreeState().getFocusNodeId());
        assertEquals(String.valueOf(ORG), home.getPageCache().get("CURRENT_ORG"));
        home.selectTreeNode("orgtree", String.valueOf(SUB));
        // Answering No stores the edited legalpeople value and only then moves CURRENT_ORG to SUB.
        home.answerConfirm(MessageBoxResult.No);
        assertEquals("李四", BusinessDataServiceHelper.load("tctb_tax_main", "legalpeople", null)[0].getString("legalpeople"));
        assertEquals(String.valueOf(SUB), home.getPageCache().get("CURRENT_ORG"));
    }

    @Test
    void viewOnlyUserSeesTheRecordButMayNotAddOne() {
        OrgSeed.grant(0L, "tctb_tax_main", OrgSeed.VIEW);
        home = FormHost.open("tctb_tax_info_home");
        // With no record yet, opening needs the add right, so a view-only user is refused before
        // the page opens.
        assertEquals("跳转失败：当前用户没有组织“总公司”的纳税主体新增权限，请联系管理员。", home.getOpenRefusal());
        TaxInfoHomeTest.seedMain(ORG, "A01", "A");
        home = FormHost.open("tctb_tax_info_home");
        assertTrue(home.isOpened(), String.valueOf(home.getOpenRefusal()));
        // Once a record exists it opens in VIEW status, with a tip naming the missing edit right.
        assertEquals(OperationStatus.VIEW, bill().getFormShowParameter().getStatus());
        assertEquals("当前用户没有组织“总公司”的纳税主体修改权限，请联系管理员。", home.getMessages("tip").get(0));
        home.itemClick("tblnew");
        assertEquals("跳转失败：当前用户没有组织“总公司”的纳税主体新增权限，请联系管理员。", home.getMessages("error").get(0));
        // The refused tblnew leaves no "addNew" key for ORG in the cache and keeps the bill in
        // VIEW status.
        assertNull(home.getPageCache().get("addNew" + ORG));
        assertEquals(OperationStatus.VIEW, bill().getFormShowParameter().getStatus());
    }

    @Test
    void submittedChildOrgIsOfferedItsParentsSharingScheme() {
        OrgSeed.grant(0L, "tctb_tax_main", OrgSeed.VIEW, OrgSeed.ADD, OrgSeed.EDIT);
        // The enabled scheme belongs to the parent ORG, while the record submitted below is SUB's.
        DynamicObject scheme = OrgSeed.save("bdtaxr_autosharescheme", "org", ORG, "enable", "1");
        TaxInfoHomeTest.seedMain(SUB, "A0101", "A");
        RequestContext.get().setOrgId(SUB);
        home = FormHost.open("tctb_tax_info_home");
        home.itemClick("submit");
        assertEquals("confirmNewSharingScheme", home.getPendingConfirms().get(0).getCallBackId());
        // Answering Yes adds SUB as the first entry row of the parent's scheme.
        home.answerConfirm(MessageBoxResult.Yes);
        assertTrue(home.getMessages("success").contains("操作成功"), home.getMessages().toString());
        assertEquals(SUB, BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "bdtaxr_autosharescheme")
                .getDynamicObjectCollection("entryentity").get(0).getLong("org.id"));
    }

    @Test
    void flowChartNeedsASelectedRecord() {
        OrgSeed.grant(0L, "tctb_tax_main", OrgSeed.VIEW);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tctb_tax_info_home");
        // The page is opened with menuFlag "true" and no record selected, so viewflowchart only
        // gives a tip.
        p.setCustomParam("menuFlag", "true");
        home = FormHost.open(p);
        home.itemClick("viewflowchart");
        assertEquals("请先选择需要查看的记录。", home.getMessages("tip").get(0));
    }
}
