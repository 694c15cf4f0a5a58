/*
 * Drives the provision voucher bill, the provision and tax share plan forms, the share plan list
 * exports and the tax plan bill through the stub form host. Each test starts from a store emptied
 * by TestData.reset, which logs a user in to a fresh org kept in login. Records are seeded with
 * TestData.save or the save service, and rights with TestData.grant, before the form that reads
 * them is opened. Forms are then driven by toolbar clicks, F7 selections and model changes.
 * Assertions read view state, messages, queue payloads or records reloaded from the store.
 */
package kd.taxc.tctb.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.FormHost;
import kd.bos.stub.MessageQueues;
import kd.taxc.common.constant.TaxConstant;

/**
 * Provision voucher (itp_proviston_taxes), provision share plan form, tax share plan form, share plan list exports,
 * tax plan bill (tctb_tax_plan).
 */
class ProvisionVoucherAndPlansTest {
    /**
     * Entity id of the voucher, used to grant rights, seed records and open forms, so all of them
     * name the same entity.
     */
    private static final String VOUCHER = "itp_proviston_taxes";

    /**
     * The org returned by TestData.reset and set as the request's org. It is rebuilt before every
     * test, so primary keys from one test never carry into the next.
     */
    private DynamicObject login;

    @BeforeEach
    void seed() {
        // Resetting first matters: the later unfiltered queryOne on tctb_jsfa_shareplan relies on
        // the store holding only this test's plan.
        login = TestData.reset();
    }

    /**
     * A new voucher takes its tax org from the login org and its accounting org from a granted org
     * with the accounting flag. The see-papers button reports an error when no paper matches the
     * entity number, and otherwise opens the paper bill. Audit succeeds and stores status "C".
     */
    @Test
    void newVoucherTakesPermittedOrgsAndOpensItsWorkingPaper() {
        // Only this org carries fisaccounting "1", and it gets the same permission item as the
        // login org, so it is the one expected in accountorg.
        DynamicObject acc = TestData.save("bos_org", "number", "ORG2", "name", "核算组织", "fisaccounting", "1");
        TestData.grant("itp", VOUCHER, "47150e89000000ac", login.getLong("id"));
        TestData.grant("itp", VOUCHER, "47150e89000000ac", acc.getLong("id"));
        BaseView view = FormHost.open(VOUCHER);
        assertEquals(login.getPkValue(), ((DynamicObject) view.getModel().getValue("taxorg")).getPkValue());
        assertEquals(acc.getPkValue(), ((DynamicObject) view.getModel().getValue("accountorg")).getPkValue());
        // On a new voucher the jtmx control is hidden.
        assertEquals(Boolean.FALSE, view.isVisible("jtmx"));

        DynamicObject type = TestData.save("bos_entityobject", "number", "tpo_declare_main_tsd", "name", "计提底稿");
        DynamicObject template = TestData.save("tpo_templatetype", "number", "T1", "name", "计提模板");
        // The paper's billno D001 equals the entitynumber of the voucher saved next, which links
        // the two. The voucher lost below points at D404, and no paper with that number exists.
        DynamicObject paper = TestData.save("tpo_declare_main_tsd", "billno", "D001", "org", login, "templatetype", template);
        DynamicObject voucher = TestData.save(VOUCHER, "billno", "V001", "billstatus", "B", "taxorg", login, "accountorg", acc,
                "entitytype", type, "entitynumber", "D001");
        DynamicObject lost = TestData.save(VOUCHER, "billno", "V002", "billstatus", "B", "entitytype", type, "entitynumber", "D404");

        BaseView lostView = FormHost.openBill(VOUCHER, lost.getPkValue());
        lostView.itemClick("bar_seepapers");
        // Exactly one error is expected; its text says the working paper task data no longer
        // exists in the system.
        assertEquals(List.of("您要读取的计提底稿任务数据在系统中不存在，可能已经被删除。"), lostView.getMessages("error"));

        BaseView saved = FormHost.openBill(VOUCHER, voucher.getPkValue());
        saved.itemClick("bar_seepapers");
        BaseView shown = saved.getLastShownView();
        assertEquals("tpo_declare_main_tsd", shown.getFormId());
        // The paper opens as a bill whose primary key is the paper's own, found through
        // entitynumber D001.
        assertEquals(paper.getPkValue(), ((BillShowParameter) shown.getFormShowParameter()).getPkId());

        // Audit runs as an operation on the saved voucher, and the status is checked on a record
        // reloaded from the store, not on the view.
        assertTrue(saved.invokeOperation("audit").isSuccess());
        assertEquals("C", TestData.load(VOUCHER, voucher.getPkValue()).getString("billstatus"));
    }

    /**
     * Submit, audit and unaudit are clicked in order. Submit publishes nothing, so the queue holds
     * two messages, in publish order.
     */
    @Test
    void auditAndUnauditFromTheToolbarPublishTheVoucherStatus() {
        DynamicObject voucher = TestData.save(VOUCHER, "billno", "V003", "billstatus", "A", "taxorg", login, "entitynumber", "D003");
        BaseView view = FormHost.openBill(VOUCHER, voucher.getPkValue());
        view.itemClick("toolbarap", "bar_submit");
        view.itemClick("toolbarap", "bar_audit");
        view.itemClick("toolbarap", "bar_unaudit");

        List<Object> sent = MessageQueues.published(TaxConstant.PROVISION_TAXES_STATUS_QUEUE);
        assertEquals(2, sent.size());
        // Each queued message is a JSON string. The first is the audit payload.
        JSONObject audited = JSON.parseObject((String) sent.get(0));
        assertEquals(voucher.getPkValue(), audited.getLong("id"));
        // The audit payload carries billno, the new status "C", the entity number and opKey
        // "audit".
        assertEquals(List.of("V003", "C", "D003", "audit"), List.of(audited.getString("billno"), audited.getString("billstatus"),
                audited.getString("entitynumber"), audited.getString("opKey")));
        JSONObject unaudited = JSON.parseObject((String) sent.get(1));
        // After unaudit the published status is back to "A".
        assertEquals(List.of("V003", "A", "unaudit"), List.of(unaudited.getString("billno"), unaudited.getString("billstatus"), unaudited.getString("opKey")));
    }

    /**
     * Without rights the share plan form is read-only and save is refused. Once rights are
     * granted, the org F7 refuses orgs already in the plan or outside the permitted tax orgs, and
     * the rule F7 refuses plans that are already rules. Saved rows keep the old rows first and the
     * new ones after.
     */
    @Test
    void provisionSharePlanFormNeedsRightsAndFiltersOrgsAndRules() {
        DynamicObject other = TestData.save("bos_org", "number", "ORG2", "name", "组织二");
        DynamicObject outside = TestData.save("bos_org", "number", "ORG3", "name", "组织三");
        // Tax-org records with the taxpayer flag exist only for login and other. outside has none,
        // which is why the F7 later refuses it as not a permitted tax org.
        for (DynamicObject o : List.of(login, other)) {
            DynamicObject taxOrg = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bastax_taxorg");
            taxOrg.set("id", o.getPkValue());
            taxOrg.set("org", o);
            taxOrg.getDynamicObjectCollection("entryentity").addNew().set("entry_istaxpayer", true);
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{taxOrg});
        }
        // Two enabled provision plans with the same planuse. p1 becomes a rule of the share plan,
        // and p2 is left free for the F7.
        DynamicObject p1 = TestData.save("itp_proviston_plan", "number", "JT1", "name", "计提一", "planuse", ",1,", "enable", "1");
        DynamicObject p2 = TestData.save("itp_proviston_plan", "number", "JT2", "name", "计提二", "planuse", ",1,", "enable", "1");
        DynamicObject share = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("tctb_jtfa_shareplan");
        share.set("number", "S1");
        share.set("name", "共享一");
        share.set("enable", "1");
        // The share plan starts with one rule, p1, and one org, login. These are the duplicates
        // the F7 must refuse.
        share.getDynamicObjectCollection("ruleentity").addNew().set("rule", p1);
        share.getDynamicObjectCollection("orgentity").addNew().set("org", login);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{share});

        // without the modify right the plan is read-only and cannot be saved
        BaseView view = FormHost.open("tctb_jtfa_shareplan_form");
        // The form opens on the single saved share plan S1, without an id being passed.
        assertEquals(share.getPkValue(), view.getModel().getValue("id"));
        assertEquals(Boolean.FALSE, view.isEnabled("bar_save"));
        view.itemClick("toolbarap", "bar_save");
        // The click still fires while the button is disabled, and it yields one error naming the
        // missing modify right on the share plan.
        assertEquals(List.of("无“共享计税方案”的“修改”权限，请联系管理员。"), view.getMessages("error"));

        // The form entity gets its item with org 0. The plan entity gets its item only in login
        // and other, the two tax orgs seeded above.
        TestData.grant("tctb", "tctb_jtfa_shareplan_form", "4715a0df000000ac", 0L);
        TestData.grant("tctb", "tctb_jtfa_shareplan", "47150e89000000ac", login.getLong("id"));
        TestData.grant("tctb", "tctb_jtfa_shareplan", "47150e89000000ac", other.getLong("id"));
        // A fresh view is opened after granting, and save is checked on that view.
        view = FormHost.open("tctb_jtfa_shareplan_form");
        assertEquals(Boolean.TRUE, view.isEnabled("bar_save"));

        view.getModel().createNewEntryRow("orgentity");
        // f7Select returns false when the plugin refuses the picked value. The third argument of
        // assertFalse is only the failure text.
        assertFalse(view.f7Select("org", new Object[]{login.getPkValue()}), "already shares the plan");
        assertFalse(view.f7Select("org", new Object[]{outside.getPkValue()}), "not a permitted tax org");
        assertTrue(view.f7Select("org", new Object[]{other.getPkValue()}));
        view.getModel().createNewEntryRow("ruleentity");
        assertFalse(view.f7Select("rule", new Object[]{p1.getPkValue()}), "already a rule");
        assertTrue(view.f7Select("rule", new Object[]{p2.getPkValue()}));
        view.itemClick("toolbarap", "bar_save");
        DynamicObject saved = TestData.load("tctb_jtfa_shareplan", share.getPkValue());
        // Order matters: the existing rule p1 comes first and the F7-added p2 follows it. Orgs are
        // checked the same way.
        assertEquals(List.of(p1.getPkValue(), p2.getPkValue()), saved.getDynamicObjectCollection("ruleentity").stream()
                .map(r -> r.getDynamicObject("rule").getPkValue()).collect(Collectors.toList()));
        assertEquals(List.of(login.getPkValue(), other.getPkValue()), saved.getDynamicObjectCollection("orgentity").stream()
                .map(r -> r.getDynamicObject("org").getPkValue()).collect(Collectors.toList()));
    }

    /**
     * The tax share plan form shows its caption, builds a new plan, refuses a duplicate rule and
     * saves one rule and one org.
     */
    @Test
    void taxSharePlanFormCaptionAndNewPlan() {
        DynamicObject vat = TestData.save("bd_taxcategory", "number", "001", "name", "增值税");
        DynamicObject plan = TestData.save("tctb_tax_plan", "number", "JS1", "name", "计税一", "taxtype", vat, "enable", "1");
        BaseView view = FormHost.open("tctb_jsfa_shareplan_form");
        // The caption is set by the form itself; it reads as the shared tax plan.
        assertEquals("共享计税方案", view.getFormShowParameter().getCaption());

        view.itemClick("toolbarap", "bar_new");
        view.getModel().setValue("number", "JSS1");
        view.getModel().setValue("name", "共享计税一");
        view.getModel().createNewEntryRow("ruleentity");
        assertTrue(view.f7Select("rule", new Object[]{plan.getPkValue()}));
        view.getModel().createNewEntryRow("ruleentity");
        assertFalse(view.f7Select("rule", new Object[]{plan.getPkValue()}), "already a rule");
        // The taxpayer tax org is created after the rule rows and set through setValue, so the org
        // is not picked through the F7.
        DynamicObject taxOrg = TestData.save("bastax_taxorg", "id", login.getPkValue(), "org", login);
        taxOrg.getDynamicObjectCollection("entryentity").addNew().set("entry_istaxpayer", true);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{taxOrg});
        view.getModel().createNewEntryRow("orgentity");
        view.getModel().setValue("org", login.getPkValue(), 0);
        view.itemClick("toolbarap", "bar_save");
        // The null filter works because only this plan exists. The dotted field returns the rule
        // of the first entry row.
        DynamicObject saved = kd.bos.servicehelper.QueryServiceHelper.queryOne("tctb_jsfa_shareplan", "id,number,ruleentity.rule", null);
        assertEquals("JSS1", saved.getString("number"));
        assertEquals(plan.getPkValue(), saved.get("ruleentity.rule"));
    }

    /**
     * Exporting a share plan list fills the imp* fields of each rule row from the rule's plan.
     * Coded values come out as their display text, and a row without a rule keeps its empty
     * values.
     */
    @Test
    void shareListsExportTheRuleDetails() {
        DynamicObject chn = TestData.save("bd_taxationsys", "number", "001", "name", "中国税收制度");
        DynamicObject vat = TestData.save("bd_taxcategory", "number", "001", "name", "增值税");
        DynamicObject group = TestData.save("bastax_taxareagroup", "number", "CN-ALL", "name", "全国");
        // Date(0) is a fixed instant, so the exported start date can be compared by equality.
        Date start = new Date(0);
        DynamicObject jt = TestData.save("itp_proviston_plan", "number", "JT1", "name", "计提一", "planuse", ",1,", "taxsystem", chn,
                "taxtype", vat, "taxarea", group, "cycle", "month", "startdate", start);
        DynamicObject js = TestData.save("tctb_tax_plan", "number", "JS1", "name", "计税一", "taxtype", vat, "taxdimension", ",1,",
                "startdate", start);
        DynamicObject jtShare = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("tctb_jtfa_shareplan");
        jtShare.set("number", "S1");
        jtShare.getDynamicObjectCollection("ruleentity").addNew().set("rule", jt);
        // An empty second rule row. The export must leave it as is.
        jtShare.getDynamicObjectCollection("ruleentity").addNew();
        DynamicObject jsShare = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("tctb_jsfa_shareplan");
        jsShare.set("number", "S2");
        jsShare.getDynamicObjectCollection("ruleentity").addNew().set("rule", js);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{jtShare, jsShare});

        // exportList returns the exported records; [0] is the only provision share plan, S1, whose
        // rule rows are read.
        DynamicObjectCollection jtRows = FormHost.openList("tctb_jtfa_shareplan").exportList()[0].getDynamicObjectCollection("ruleentity");
        assertEquals("增值税", jtRows.get(0).getString("imptaxtype"));
        // The stored cycle "month" is exported as its display text.
        assertEquals("月", jtRows.get(0).getString("impcycle"));
        assertEquals("中国税收制度", jtRows.get(0).getString("imptaxsystem"));
        assertEquals("全国", jtRows.get(0).getString("imptaxarea"));
        assertEquals(start, jtRows.get(0).getDate("impstartdate"));
        // An empty string, not null, is expected for the row without a rule.
        assertEquals("", jtRows.get(1).getString("imptaxtype"), "a row without rule is left as it is");

        ListView jsList = FormHost.openList("tctb_jsfa_shareplan");
        DynamicObjectCollection jsRows = jsList.exportList()[0].getDynamicObjectCollection("ruleentity");
        assertEquals("增值税", jsRows.get(0).getString("imptaxtype"));
        // The stored taxdimension ",1," is exported as display text meaning by organization.
        assertEquals("按组织", jsRows.get(0).getString("imptaxdimension"));
    }

    /**
     * With corporate income tax, any dimension is kept and no tip appears. With VAT, dimension 1
     * is added to the stored list and cannot be removed; removing it brings a tip.
     */
    @Test
    void vatTaxPlanKeepsTheOrgDimension() {
        DynamicObject vat = TestData.save("bd_taxcategory", "number", "001", "name", "增值税");
        DynamicObject cit = TestData.save("bd_taxcategory", "number", "007", "name", "企业所得税");
        BaseView view = FormHost.open("tctb_tax_plan");
        view.getModel().setValue("taxtype", cit.getPkValue());
        view.getModel().setValue("taxdimension", ",2,");
        // The dimension list is stored with a delimiter before and after each value; ",2," is kept
        // unchanged for this tax type.
        assertEquals(",2,", view.getModel().getValue("taxdimension"));
        assertTrue(view.getMessages("tip").isEmpty());

        view.getModel().setValue("taxtype", vat.getPkValue());
        // Switching to VAT appends 1 to the list, so ",2," becomes ",2,1,".
        assertEquals(",2,1,", view.getModel().getValue("taxdimension"));
        view.getModel().setValue("taxdimension", ",2,");
        // Setting ",2," again is undone, back to ",2,1,", and one tip is shown saying VAT needs
        // the accounting-org dimension.
        assertEquals(",2,1,", view.getModel().getValue("taxdimension"));
        assertEquals(List.of("增值税需要勾选计税维度-核算组织"), view.getMessages("tip"));
    }
}
