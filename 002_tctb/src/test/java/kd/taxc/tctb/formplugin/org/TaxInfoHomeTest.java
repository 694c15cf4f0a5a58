/*
 * Tests the tax info home form in its two layouts. By default it embeds a tctb_tax_main bill for
 * the login org beside an org tree and drives that bill through the home's toolbar. With the
 * menuFlag custom param, it instead lists tax main records with batch operations, export and
 * import. setUp seeds ORG and its child SUB and logs into ORG; each test grants its own
 * permissions and seeds records with seedMain, and stored() reads saved records back by org.
 */
package kd.taxc.tctb.formplugin.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.list.BillList;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormHost;

/**
 * 纳税主体信息主页（编辑布局）与内嵌的纳税主体单据。
 */
class TaxInfoHomeTest {
    /**
     * Fixed ids that the other tests in this package read from here.
     */
    static final long ORG = 1_000_000_000_001L;
    static final long SUB = 1_000_000_000_002L;

    @BeforeEach
    void setUp() {
        OrgSeed.reset();
        OrgSeed.org(ORG, "A01", "总公司", null);
        OrgSeed.org(SUB, "A0101", "分公司", ORG);
        RequestContext.get().setOrgId(ORG);
    }

    private static BaseView home() {
        BaseView home = FormHost.open("tctb_tax_info_home");
        // When the form does not open, the refusal reason becomes the failure message.
        assertTrue(home.isOpened(), String.valueOf(home.getOpenRefusal()));
        return home;
    }

    private static BaseView child(BaseView home) {
        // The home keeps the embedded bill's page id under pageid. After a save the same call
        // returns the reopened record, so callers fetch the view again rather than keep an old
        // one.
        return (BaseView) home.getView(home.getPageCache().get("pageid"));
    }

    private static DynamicObject[] stored(long org) {
        // Loads every tax main of one org with only the fields the asserts read; an empty array
        // means nothing was saved for that org.
        return BusinessDataServiceHelper.load("tctb_tax_main", "id,number,billstatus,isinitial,orgid,taxationsys,taxorg",
                new QFilter[]{new QFilter("orgid", "=", org)});
    }

    @Test
    void newRecordForLoginOrgIsFilledSavedAndSubmitted() {
        OrgSeed.grant(0L, "tctb_tax_main", OrgSeed.VIEW, OrgSeed.ADD, OrgSeed.EDIT);
        BaseView home = home();
        BaseView bill = child(home);
        // ORG has no tax main yet, so the bill opens as a new record.
        assertEquals("tctb_tax_main", bill.getFormId());
        assertEquals(OperationStatus.ADDNEW, bill.getFormShowParameter().getStatus());
        assertEquals(String.valueOf(ORG), home.getPageCache().get("CURRENT_ORG"));
        assertEquals(ORG, ((DynamicObject) bill.getModel().getValue("orgid")).getLong("id"));
        assertEquals("A01", bill.getModel().getValue("orgnumber"));
        // Comes from the tax org that OrgSeed.org saved: the prefix plus org number A01.
        assertEquals("91440300A01", bill.getModel().getValue("unifiedsocialcode2"));
        List<String> cards = bill.getModel().getEntryEntity("categoryentryentity").stream()
                .map(r -> r.getString("taxtype")).collect(Collectors.toList());
        assertEquals("zzs", cards.get(0));
        // The new bill starts with 13 tax type cards, the zzs card first.
        assertEquals(13, cards.size());
        Listbox tabs = home.getControl("listboxap");
        // Before the first save the tab id is the org id; after saving it becomes the record's
        // key, as checked further down.
        assertEquals(String.valueOf(ORG), tabs.getActiveItemId());
        assertEquals("税收制度1", tabs.getItems().get(0).getName());
        assertEquals(Boolean.TRUE, home.isVisible("save"));
        assertEquals(Boolean.FALSE, home.isVisible("delete"));
        assertEquals(Boolean.FALSE, home.isEnabled("unsubmit"));

        // The taxation system must be picked before saving; saveWithoutTaxationSystemIsRefused
        // shows the refusal.
        assertTrue(bill.f7Select("taxationsys", 1L));
        home.itemClick("save");
        assertEquals(1, home.getMessages("success").size(), home.getMessages().toString());
        DynamicObject[] saved = stored(ORG);
        assertEquals(1, saved.length);
        // A first save stores status A, marks the record as initial and sets taxpayerdetail 1 on
        // the org's tax org.
        assertEquals("A", saved[0].getString("billstatus"));
        assertTrue(saved[0].getBoolean("isinitial"));
        assertEquals(1L, saved[0].getLong("taxationsys.id"));
        DynamicObject taxorg = BusinessDataServiceHelper.loadSingle(ORG, "bastax_taxorg");
        assertEquals("1", taxorg.getString("taxpayerdetail"));
        // 保存后重新打开该记录，页签为记录本身
        BaseView reopened = child(home);
        assertEquals(saved[0].getPkValue(), reopened.getModel().getValue("id"));
        assertEquals(String.valueOf(saved[0].getPkValue()), tabs.getActiveItemId());
        assertEquals(Boolean.TRUE, home.isVisible("delete"));

        // Submit moves A to B and hides save; audit then moves B to C, enables unaudit and hides
        // submit.
        home.itemClick("submit");
        assertEquals("B", stored(ORG)[0].getString("billstatus"));
        assertEquals(Boolean.FALSE, home.isVisible("save"));
        assertEquals(Boolean.TRUE, home.isEnabled("audit"));
        home.itemClick("audit");
        assertEquals("C", stored(ORG)[0].getString("billstatus"));
        assertEquals(Boolean.TRUE, home.isEnabled("unaudit"));
        assertEquals(Boolean.FALSE, home.isVisible("submit"));
    }

    @Test
    void saveWithoutTaxationSystemIsRefused() {
        OrgSeed.grant(0L, "tctb_tax_main", OrgSeed.VIEW, OrgSeed.ADD, OrgSeed.EDIT);
        BaseView home = home();
        home.itemClick("save");
        // Nothing is stored while the required taxation system is empty.
        assertEquals(0, stored(ORG).length);
        assertTrue(home.getMessages("operation").get(0).contains("请填写：税收制度。"), home.getMessages().toString());
    }
    @Test
    void treeSearchFocusesTheFoundOrgAndAsksForText() {
        OrgSeed.grant(0L, "tctb_tax_main", OrgSeed.VIEW, OrgSeed.ADD, OrgSeed.EDIT);
        BaseView home = home();
        // Empty search text only shows a tip; a number match moves the tree focus to that org.
        home.search("entitysearchap", "");
        assertEquals("请输入编码或名称后按回车键", home.getMessages("tip").get(0));
        home.search("entitysearchap", "A0101");
        kd.bos.form.control.TreeView tree = home.getControl("orgtree");
        assertEquals(String.valueOf(SUB), tree.getTreeState().getFocusNodeId());
    }

    /** A tax-main record of an org for China, as saved earlier. */
    static DynamicObject seedMain(long org, String number, String status) {
        DynamicObject m = BusinessDataServiceHelper.newDynamicObject("tctb_tax_main");
        m.set("number", number);
        m.set("orgid", org);
        // taxorg takes the org id because OrgSeed.org saves each tax org under its org's id, and
        // taxationsys 1 needs OrgSeed.reset() to have run. status is stored as given (A, B or C in
        // these tests).
        m.set("taxorg", org);
        m.set("taxationsys", 1L);
        m.set("billstatus", status);
        m.set("isinitial", true);
        SaveServiceHelper.save(new DynamicObject[]{m});
        return m;
    }

    private static BaseView listHome() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tctb_tax_info_home");
        // menuFlag true opens the list layout: the bill list shows, while the taxation system tabs
        // and save are hidden.
        p.setCustomParam("menuFlag", "true");
        return FormHost.open(p);
    }

    @Test
    void listLayoutListsOrgRecordsRunsBatchOperationsAndOpensRecords() {
        OrgSeed.grant(0L, "tctb_tax_main", OrgSeed.VIEW, OrgSeed.ADD, OrgSeed.EDIT);
        DynamicObject own = seedMain(ORG, "A01", "A");
        DynamicObject sub = seedMain(SUB, "A0101", "A");
        BaseView home = listHome();
        BillList list = home.getControl("billlistap");
        // Without containsub only the login org's record is listed; turning it on adds SUB's.
        assertEquals(1, list.getListRows().length);
        assertEquals(Boolean.FALSE, home.isVisible("listboxap"));
        assertEquals(Boolean.FALSE, home.isVisible("save"));
        home.getModel().setValue("containsub", true);
        assertEquals(2, list.getListRows().length);

        home.itemClick("audit");
        // A batch operation with an empty selection is refused with a tip.
        assertEquals("请选择要执行的数据。", home.getMessages("tip").get(0));
        list.selectRows(own.getPkValue(), sub.getPkValue());
        home.itemClick("submit");
        // Both drafts are submitted, with one success message for the whole batch.
        assertEquals("B", BusinessDataServiceHelper.loadSingle(sub.getPkValue(), "tctb_tax_main").getString("billstatus"));
        assertEquals(1, home.getMessages("success").size());

        // The org number link opens a new edit-layout home for that record's org; the record, now
        // submitted, opens in VIEW status.
        list.clickHyperlink("orgid_number", sub.getPkValue());
        BaseView edit = home.getLastShownView();
        assertEquals("tctb_tax_info_home", edit.getFormId());
        assertEquals(String.valueOf(SUB), edit.getPageCache().get("CURRENT_ORG"));
        assertEquals(sub.getPkValue(), child(edit).getModel().getValue("id"));
        assertEquals(OperationStatus.VIEW, child(edit).getFormShowParameter().getStatus());
    }

    @Test
    void batchAuditAuditsTheSubmittedRecordAndReportsTheDraft() {
        OrgSeed.grant(0L, "tctb_tax_main", OrgSeed.VIEW, OrgSeed.ADD, OrgSeed.EDIT);
        DynamicObject draft = seedMain(ORG, "A01", "A");
        DynamicObject submitted = seedMain(SUB, "A0101", "B");
        BaseView home = listHome();
        home.getModel().setValue("containsub", true);
        home.<BillList>getControl("billlistap").selectRows(draft.getPkValue(), submitted.getPkValue());
        home.itemClick("audit");
        // The draft stays A and is named by its number in the operation report; the submitted
        // record becomes C and is not named.
        assertEquals("A", stored(ORG)[0].getString("billstatus"));
        assertEquals("C", stored(SUB)[0].getString("billstatus"));
        String report = home.getMessages("operation").get(0);
        assertTrue(report.contains("A01：数据状态不是已提交，不能审核。") && !report.contains("A0101"), report);
    }

    @Test
    void exportListNewExportsTheChosenRecordsAndClosesTheHiddenList() {
        OrgSeed.grant(0L, "tctb_tax_main", OrgSeed.VIEW, OrgSeed.ADD, OrgSeed.EDIT);
        // A third org under ORG gives three listed records, so exporting two shows that only the
        // selection is exported.
        OrgSeed.org(1_000_000_000_003L, "A0102", "分公司二", ORG);
        DynamicObject own = seedMain(ORG, "A01", "A");
        DynamicObject sub = seedMain(SUB, "A0101", "A");
        seedMain(1_000_000_000_003L, "A0102", "A");
        BaseView home = listHome();
        home.getModel().setValue("containsub", true);
        BillList list = home.getControl("billlistap");
        assertEquals(3, list.getListRows().length);
        list.selectRows(own.getPkValue(), sub.getPkValue());
        home.itemClick("exportlist_new");
        // Export goes through a hidden list view that exports the selected keys in selection order
        // and is then closed. The home afterwards clears the selection and hides flexpanelap.
        ListView hidden = (ListView) home.getLastShownView();
        assertEquals("tctb_tax_main", hidden.getEntityId());
        assertEquals(List.of(own.getPkValue(), sub.getPkValue()),
                Arrays.stream(hidden.getExported()).map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertTrue(hidden.isClosed());
        assertEquals(0, list.getSelectedRows().size());
        assertEquals(Boolean.FALSE, home.isVisible("flexpanelap"));
    }

    @Test
    void importFromListCreatesTaxMainRecordsAndRefusesUnknownOrgs() {
        OrgSeed.grant(0L, "tctb_tax_main", OrgSeed.VIEW, OrgSeed.ADD, OrgSeed.EDIT);
        BaseView home = listHome();
        // importdata opens the import start form for tctb_tax_main; FormHost.importData then feeds
        // rows to that form.
        home.itemClick("importdata");
        BaseView start = home.getLastShownView();
        assertEquals("bos_importstart", start.getFormId());
        assertEquals("tctb_tax_main", start.getFormShowParameter().getCustomParam("BillFormId"));
        List<Map<String, Object>> rows = List.of(record("A0101"), record("ZZZ"));
        Map<String, Object> option = new HashMap<>();
        option.put("importtype", "new");
        ImportLogger logger = new ImportLogger();
        ApiResult result = FormHost.importData(start, rows, option, logger);
        // The import as a whole succeeds although one row fails; only A0101 creates a record, and
        // it is marked initial.
        assertTrue(result.getSuccess(), String.valueOf(logger.getLogs()));
        assertEquals(1, stored(SUB).length, logger.getLogs() + " " + result.getData());
        assertTrue(stored(SUB)[0].getBoolean("isinitial"));
        // Failed rows and log keys count data rows from 1, so the second row, ZZZ, is row 2.
        assertEquals(List.of(2), List.copyOf(logger.getFailedRows()));
        assertEquals("组织编码ZZZ不存在，请修改。", logger.getLogs().get(2).get(0).getMessage());
        assertTrue(start.isClosed());
    }

    @Test
    void overrideImportUpdatesTheRecordAndItsCardsInPlace() {
        OrgSeed.grant(0L, "tctb_tax_main", OrgSeed.VIEW, OrgSeed.ADD, OrgSeed.EDIT);
        DynamicObject main = seedMain(SUB, "A0101", "A");
        // The card's key is saved so that the import row can name the card by id.
        DynamicObject card = main.getDynamicObjectCollection("categoryentryentity").addNew();
        card.set("taxtype", "zzs");
        card.set("deadline", "aysb");
        SaveServiceHelper.save(new DynamicObject[]{main});
        BaseView home = listHome();
        home.itemClick("importdata");
        Map<String, Object> row = record("A0101");
        // With importtype override and the card's id, the existing card is updated: one record
        // remains, and its single card now has deadline ajsb instead of a second card being added.
        row.put("categoryentryentity", List.of(Map.of("id", card.getPkValue(), "taxtype", "zzs", "deadline", "ajsb")));
        ImportLogger logger = new ImportLogger();
        ApiResult result = FormHost.importData(home.getLastShownView(), List.of(row), Map.of("importtype", "override"), logger);
        assertTrue(result.getSuccess(), String.valueOf(logger.getLogs()));
        DynamicObject[] after = BusinessDataServiceHelper.load("tctb_tax_main", "id,categoryentryentity.deadline",
                new QFilter[]{new QFilter("orgid", "=", SUB)});
        assertEquals(1, after.length);
        assertEquals(List.of("ajsb"), after[0].getDynamicObjectCollection("categoryentryentity").stream()
                .map(r -> r.getString("deadline")).collect(Collectors.toList()));
    }

    private static Map<String, Object> record(String orgNumber) {
        // One import row: the org looked up by number, the taxation system by number 001 and name
        // 中国 as OrgSeed.reset() saved it, the org number as the bill number, and one enabled zzs
        // card.
        Map<String, Object> r = new HashMap<>();
        r.put("orgid", Map.of("number", orgNumber));
        r.put("taxationsys", Map.of("number", "001", "name", "中国"));
        r.put("number", orgNumber);
        r.put("categoryentryentity", List.of(Map.of("taxtype", "zzs", "enable", "1", "deadline", "aysb", "taxpayertype", "ybnsr")));
        return r;
    }
}
