/*
 * Tests the tax main bill embedded in the tctb_tax_info_home page. openHome opens the home and
 * resolves the embedded bill through the page id the home keeps in its cache. Tests then edit bill
 * fields, open the card dialogs by selecting category rows, and read each dialog through
 * getLastShownView. Saves and status operations go through the home's toolbar. Each setUp reseeds
 * the two orgs and grants view, add and edit rights on tctb_tax_main.
 */
package kd.taxc.tctb.formplugin.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormHost;
import kd.taxc.common.util.DateUtils;

/**
 * 纳税主体单据（内嵌于主页）的规则、税种卡片与资质弹窗。
 */
class TaxMainBillTest {
    static final long ORG = TaxInfoHomeTest.ORG;
    static final long SUB = TaxInfoHomeTest.SUB;

    /**
     * Shared by each test's helpers; bill must be refetched with child() after an action that
     * embeds a new page, as tblnew does.
     */
    private BaseView home;
    private BaseView bill;

    @BeforeEach
    void setUp() {
        OrgSeed.reset();
        OrgSeed.org(ORG, "A01", "总公司", null);
        OrgSeed.org(SUB, "A0101", "分公司", ORG);
        // These view, add and edit grants back the toolbar actions the tests click, such as tblnew
        // and save.
        OrgSeed.grant(0L, "tctb_tax_main", OrgSeed.VIEW, OrgSeed.ADD, OrgSeed.EDIT);
        RequestContext.get().setOrgId(ORG);
    }

    private void openHome() {
        home = FormHost.open("tctb_tax_info_home");
        bill = child();
    }

    private BaseView child() {
        // The home keeps the embedded page's id under "pageid", so this resolves whichever bill is
        // embedded now.
        return (BaseView) home.getView(home.getPageCache().get("pageid"));
    }

    /**
     * Returns the index of the first category card with this taxtype, or -1 when there is none.
     */
    private int card(String taxtype) {
        List<DynamicObject> rows = bill.getModel().getEntryEntity("categoryentryentity");
        for (int i = 0; i < rows.size(); i++) {
            if (taxtype.equals(rows.get(i).getString("taxtype"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * clear() zeroes the time fields so the result equals stored dates. The month is one based, so
     * date(2024, 3, 1) sets Calendar month 2.
     */
    private static Date date(int y, int m, int d) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m - 1, d);
        return c.getTime();
    }

    @Test
    void billRulesOnSharesBankRowsLookupsAndOneRecordPerTaxationSystem() {
        DynamicObject main = TaxInfoHomeTest.seedMain(ORG, "A01", "A");
        // Two bank rows, and only the first is the tax account.
        main.getDynamicObjectCollection("entryentity").addNew().set("taxacct", true);
        main.getDynamicObjectCollection("entryentity").addNew().set("taxacct", false);
        SaveServiceHelper.save(new DynamicObject[]{main});
        openHome();
        // A saved record opens in EDIT.
        assertEquals(OperationStatus.EDIT, bill.getFormShowParameter().getStatus());
        // 有缴税账户时三方协议必填，不论其所在行
        assertTrue(bill.isMustInput("tripleaggrement"));
        // 股东投资比例合计不得大于100%
        bill.getModel().batchCreateNewEntryRow("entryentity1", 2);
        // 60 + 50 = 110 exceeds 100, so the message appears and row 1's rate is reset to zero.
        bill.getModel().setValue("investrate", new BigDecimal("60"), 0);
        bill.getModel().setValue("investrate", new BigDecimal("50"), 1);
        assertEquals("投资比例合计不得大于100%。", bill.getMessages("message").get(0));
        assertEquals(0, BigDecimal.ZERO.compareTo(bill.getModel().getEntryEntity("entryentity1").get(1).getBigDecimal("investrate")));
        // 只能有一个缴税账户
        bill.getModel().batchCreateNewEntryRow("entryentity", 2);
        bill.getModel().setValue("taxacct", true, 0);
        // Ticking the second row clears the first, leaving one tax account.
        bill.getModel().setValue("taxacct", true, 1);
        assertFalse((Boolean) bill.getModel().getValue("taxacct", 0));
        // 税收制度只能选中国
        assertFalse(bill.f7Select("taxationsys", 2L));
        // 注册地址带出基础注册地址
        bill.getModel().setValue("registeraddress", "广东省深圳市");
        assertEquals("广东省深圳市", bill.getModel().getValue("baseregisteraddress"));

        // 新增第二条中国税制的纳税主体：不允许
        home.itemClick("tblnew");
        bill = child();
        assertEquals(OperationStatus.ADDNEW, bill.getFormShowParameter().getStatus());
        // 新增时默认的附加税费卡片：教育费附加与地方教育附加各在其字段
        assertEquals(List.of("教育费附加", "地方教育附加"), List.of(bill.getModel().getValue("addjyffj", card("fjsf")), bill.getModel().getValue("adddfjyffj", card("fjsf"))));
        // A fresh ADDNEW bill has no taxation system yet, so the register type F7 is refused with
        // a tip.
        assertTrue(bill.f7Select("registertype", 5L) == false);
        assertEquals("请先选择税收制度。", bill.getMessages("tip").get(0));
        assertTrue(bill.f7Select("taxationsys", 1L));
        // The save fails because ORG already has a record under taxation system 1, so the count
        // stays 1.
        home.itemClick("save");
        assertTrue(home.getMessages("operation").get(0).contains("一个税收制度只能维护一个纳税主体信息。"));
        assertEquals(1, BusinessDataServiceHelper.load("tctb_tax_main", "id", null).length);
    }

    @Test
    void statusRulesOfTheEmbeddedRecord() {
        // A record in status "B" opens in VIEW.
        DynamicObject main = TaxInfoHomeTest.seedMain(ORG, "A01", "B");
        openHome();
        assertEquals(OperationStatus.VIEW, bill.getFormShowParameter().getStatus());
        // Submit is refused because "B" is not the draft status; unsubmit returns it to "A", and
        // delete removes it and closes the home.
        home.invokeOperation("submit");
        assertTrue(home.getMessages("operation").get(0).contains("只有暂存状态的数据才允许提交。"));
        home.itemClick("unsubmit");
        assertEquals("A", BusinessDataServiceHelper.loadSingle(main.getPkValue(), "tctb_tax_main").getString("billstatus"));
        home.itemClick("delete");
        assertEquals(0, BusinessDataServiceHelper.load("tctb_tax_main", "id", null).length);
        assertTrue(home.isClosed());
    }

    @Test
    void unsavedChangeAsksBeforeSwitchingOrg() {
        openHome();
        // Nothing is seeded, so this edit makes the new bill dirty.
        bill.getModel().setValue("legalpeople", "张三");
        home.selectTreeNode("orgtree", String.valueOf(SUB));
        // The switch waits on the "nodeClick" confirm; CURRENT_ORG stays ORG until the answer is
        // Yes.
        assertEquals("nodeClick", home.getPendingConfirms().get(0).getCallBackId());
        assertEquals(String.valueOf(ORG), home.getPageCache().get("CURRENT_ORG"));
        home.answerConfirm(MessageBoxResult.Yes);
        assertEquals(String.valueOf(SUB), home.getPageCache().get("CURRENT_ORG"));
        assertEquals(SUB, ((DynamicObject) child().getModel().getValue("orgid")).getLong("id"));
    }

    @Test
    void cardDialogsEditAndWriteBackToTheirCard() {
        openHome();
        int cwbb = card("cwbb");
        bill.selectEntryRow("categoryentryentity", cwbb);
        BaseView sbx = bill.getLastShownView();
        assertEquals("tctb_sbx_dialog", sbx.getFormId());
        // The sbx dialog opens with declareperiod defaulting to "ajsb".
        assertEquals("ajsb", sbx.getModel().getValue("declareperiod"));
        // An empty period blocks OK with an error; a valid one closes the dialog and writes back
        // to the card.
        sbx.getModel().setValue("declareperiod", "");
        sbx.click("btnok");
        assertEquals("请填写申报期限。", sbx.getMessages("error").get(0));
        sbx.getModel().setValue("declareperiod", "aysb");
        sbx.click("btnok");
        assertTrue(sbx.isClosed());
        assertEquals("aysb", bill.getModel().getValue("declareperiod", cwbb));
        // The card selection is cleared after the dialog returns.
        assertEquals(-1, ((CardEntry) bill.getControl("categoryentryentity")).getSelectedCard());

        int zzs = card("zzs");
        bill.selectEntryRow("categoryentryentity", zzs);
        BaseView category = bill.getLastShownView();
        assertEquals("tctb_category_dialog", category.getFormId());
        category.getModel().setValue("taxpayertype", "xgmnsr");
        // In the dialog, picking small-scale taxpayer "xgmnsr" sets the deadline to "ajsb". Both
        // values are written back to the card.
        assertEquals("ajsb", category.getModel().getValue("deadline"));
        category.click("btnok");
        assertTrue(category.isClosed());
        assertEquals("xgmnsr", bill.getModel().getValue("taxpayertype", zzs));
        assertEquals("ajsb", bill.getModel().getValue("deadline", zzs));
    }

    @Test
    void vatTypeChangeWithAVersionAsksForThePeriodAndWritesItToTheCard() {
        DynamicObject main = TaxInfoHomeTest.seedMain(ORG, "A01", "A");
        DynamicObject row = main.getDynamicObjectCollection("categoryentryentity").addNew();
        row.set("taxtype", "zzs");
        row.set("taxpayertype", "ybnsr");
        row.set("deadline", "aysb");
        row.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[]{main});
        // With version 1 and a 2018 change record present, OK on the VAT dialog opens a period
        // chooser instead of closing.
        OrgSeed.save("tctb_tax_ver_normal", "org", ORG, "taxtype", "zzs", "ver", 1L);
        OrgSeed.save("tctb_tax_change_record", "maintableid", main.getPkValue(), "taxtype", "zzs", "taxstartdate", date(2018, 1, 1),
                "createdate", date(2018, 1, 1));
        openHome();
        int zzs = card("zzs");
        bill.selectEntryRow("categoryentryentity", zzs);
        BaseView category = bill.getLastShownView();
        category.getModel().setValue("taxpayertype", "xgmnsr");
        category.click("btnok");
        BaseView period = category.getLastShownView();
        assertEquals("tctb_choose_period", period.getFormId());
        assertFalse(category.isClosed());
        // The period defaults to the first day of the current month.
        assertEquals(DateUtils.getFirstDateOfMonth(new Date()), period.getModel().getValue("period"));
        // Picking 15 July 2025 is stored on the card as taxenddate 2025-07-01 once both dialogs
        // close.
        period.getModel().setValue("period", date(2025, 7, 15));
        period.click("btnok");
        assertTrue(period.isClosed() && category.isClosed());
        assertEquals("xgmnsr", bill.getModel().getValue("taxpayertype", zzs));
        assertEquals("ajsb", bill.getModel().getValue("deadline", zzs));
        assertEquals(date(2025, 7, 1), bill.getModel().getValue("taxenddate", zzs));
        // 保存后增值税的新版本以所选月份为生效日期
        home.itemClick("save");
        // Saving creates version 2; its "taxenddate" change row holds the chosen month,
        // 2025-07-01.
        DynamicObject ver = BusinessDataServiceHelper.load("tctb_tax_ver_normal", "ver,entryentity.modifycontexttitleysjbs,entryentity.modifycontexafter",
                new QFilter[]{new QFilter("ver", "=", 2L)})[0];
        assertEquals("2025-07-01", ver.getDynamicObjectCollection("entryentity").stream()
                .filter(r -> "taxenddate".equals(r.getString("modifycontexttitleysjbs"))).findFirst().get().getString("modifycontexafter"));
    }

    @Test
    void savedVatStartMonthClosesTheOpenRecordOrStartsOneAfterClosedOnes() {
        // The first pass uses ORG with no change records. The second uses SUB, with a record
        // closed from 2018-01-01 to 2020-01-01. Different orgs keep the two mains' records apart.
        for (boolean closedBefore : new boolean[]{false, true}) {
            DynamicObject main = TaxInfoHomeTest.seedMain(closedBefore ? SUB : ORG, "A01", "A");
            DynamicObject row = main.getDynamicObjectCollection("categoryentryentity").addNew();
            row.set("taxtype", "zzs");
            row.set("taxpayertype", "xgmnsr");
            // The start month and taxenddate are both March 2024.
            row.set("qsyfdate", date(2024, 3, 1));
            row.set("taxenddate", date(2024, 3, 1));
            SaveServiceHelper.save(new DynamicObject[]{main});
            if (closedBefore) {
                OrgSeed.save("tctb_tax_change_record", "maintableid", main.getPkValue(), "taxtype", "zzs",
                        "taxstartdate", date(2018, 1, 1), "taxenddate", date(2020, 1, 1));
            }
            // Saves through the operation service, without any form.
            assertTrue(OperationServiceHelper.executeOperate("save", "tctb_tax_main", new DynamicObject[]{main}, null).isSuccess());
            StringBuilder records = new StringBuilder();
            // Loads this main's records sorted by start date and joins them as "start~end;". An
            // open end prints as "null".
            for (DynamicObject r : BusinessDataServiceHelper.load("tctb_tax_change_record", "taxstartdate,taxenddate",
                    new QFilter[]{new QFilter("maintableid", "=", main.getPkValue().toString())}, "taxstartdate")) {
                records.append(DateUtils.format(r.getDate("taxstartdate"))).append('~').append(DateUtils.format(r.getDate("taxenddate"))).append(';');
            }
            // 无记录时先按默认起始日期初始化，再以起始月份结束它
            assertEquals(closedBefore ? "2018-01-01~2020-01-01;2024-03-01~null;" : "2018-01-01~2024-03-01;2024-03-01~null;", records.toString());
        }
    }

    @Test
    void otherFeesCardReplacesTheParentRowsAndMarksTheChange() {
        DynamicObject zspm = BusinessDataServiceHelper.newDynamicObject("tpo_zspm");
        zspm.set("number", "0086");
        zspm.set("name", "水利建设专项收入");
        zspm.set("starttime", date(2020, 1, 1));
        SaveServiceHelper.save(new DynamicObject[]{zspm});
        openHome();
        bill.selectEntryRow("categoryentryentity", card("qtsf"));
        BaseView qtsf = bill.getLastShownView();
        assertEquals("tctb_qtsf_dialog", qtsf.getFormId());
        qtsf.getModel().createNewEntryRow("entryentity");
        qtsf.getModel().setValue("collectrate", zspm.getPkValue(), 0);
        qtsf.getModel().setValue("taxperiod", "month", 0);
        // Any date set on effectivestart snaps to the first of its month: 15 March becomes 1
        // March.
        qtsf.getModel().setValue("effectivestart", date(2024, 3, 15), 0);
        assertEquals(date(2024, 3, 1), qtsf.getModel().getValue("effectivestart", 0));
        // The first submit is refused with a "请填写第1行：" error because amountrate is empty; the
        // dialog stays open.
        qtsf.itemClick("submit");
        assertFalse(qtsf.isClosed());
        assertTrue(qtsf.getMessages("error").get(0).startsWith("请填写第1行："), qtsf.getMessages().toString());
        qtsf.getModel().setValue("amountrate", "0.01", 0);
        qtsf.itemClick("submit");
        assertTrue(qtsf.isClosed(), qtsf.getMessages().toString());
        // The dialog's one row replaces the bill's qtsfentity rows, and the page cache marks
        // "qtsf" as changed.
        assertEquals(1, bill.getModel().getEntryEntity("qtsfentity").size());
        assertEquals("0.01", bill.getModel().getEntryEntity("qtsfentity").get(0).getString("amountrate"));
        assertEquals("qtsf", bill.getPageCache().get("taxtypechange"));
    }

    @Test
    void newQualificationIsCheckedAndAddedAsACard() {
        // A qualification type under parent number GXJSQYLX for the company-type F7.
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("tpo_tccit_bizdef_entry");
        type.set("number", "HT001");
        type.set("name", "高新技术企业");
        type.set("parentnumber", "GXJSQYLX");
        SaveServiceHelper.save(new DynamicObject[]{type});
        openHome();
        bill.click("newcreate");
        BaseView dialog = bill.getLastShownView();
        assertEquals("tctb_apitude_dialog", dialog.getFormId());
        // Type "4" plus this company type fills profittype with the reduced-rate text.
        dialog.getModel().setValue("apitudetype", "4");
        assertTrue(dialog.f7Select("companytype", type.getPkValue()));
        assertEquals("资质期内减按15%税率", dialog.getModel().getValue("profittype"));
        dialog.getModel().setValue("apitudestartdate", date(2023, 1, 1));
        dialog.getModel().setValue("apitudeenddate", date(2025, 12, 31));
        dialog.getModel().setValue("certificateno", "GR202344000001");
        // Without an issue date, OK fails with an error.
        dialog.click("btnok");
        assertEquals("请选择发证时间", dialog.getMessages("error").get(0));
        dialog.getModel().setValue("issuedate", date(2022, 12, 1));
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        List<DynamicObject> rows = bill.getModel().getEntryEntity("apitudeentryentity");
        assertEquals(1, rows.size());
        assertEquals("GR202344000001", rows.get(0).getString("certificateno"));
        assertEquals("HT001", rows.get(0).getDynamicObject("companytype").getString("number"));
        // The returned data has no profitmyear.
        assertNull(((Map<?, ?>) dialog.getReturnData()).get("profitmyear"));
        bill.click("newcreate");
        BaseView again = bill.getLastShownView();
        again.getModel().setValue("apitudetype", "4");
        again.f7Select("companytype", type.getPkValue());
        // The start 2025-01-01 falls inside the first qualification's 2023-01-01 to 2025-12-31
        // span, so it is refused. Moving it to 2026-01-01 clears the overlap.
        again.getModel().setValue("apitudestartdate", date(2025, 1, 1));
        again.getModel().setValue("certificateno", "GR202544000002");
        again.getModel().setValue("issuedate", date(2024, 12, 1));
        again.click("btnok");
        assertEquals("当前有效起止时间内已存在相同企业类型", again.getMessages("error").get(0));
        again.getModel().setValue("apitudestartdate", date(2026, 1, 1));
        again.click("btnok");
        assertTrue(again.isClosed());
        assertEquals(2, bill.getModel().getEntryEntity("apitudeentryentity").size());
    }
    @Test
    void stampDutyItemF7ListsTheLeafItemsOfTheTaxTableInForce() {
        // Only one tax table exists, from 2022-07-01; the F7 filters on its id.
        DynamicObject table = OrgSeed.save("tpo_tcsd_taxrate", "number", "YHS2022", "name", "印花税税目税率表", "startdate", date(2022, 7, 1));
        openHome();
        bill.selectEntryRow("categoryentryentity", card("yhs"));
        BaseView yhs = bill.getLastShownView();
        yhs.f7Select("taxrate", yhs.getModel().createNewEntryRow("entryentity"), new Object[0]);
        // The list filter and the tree filter must both carry the same two conditions: this
        // table's taxrange and isleaf = '1'.
        String both = "[taxrange = " + table.getPkValue() + ", isleaf = '1']";
        assertEquals(both, yhs.getLastF7Parameter().getListFilterParameter().getQFilters().toString());
        assertEquals(both, yhs.getLastF7Parameter().getTreeFilterParameter().getQFilters().toString());
    }

    @Test
    void stampDutyCardAsksBeforeChangingSavedItemsAndCanRestoreThem() {
        DynamicObject rate = BusinessDataServiceHelper.newDynamicObject("tpo_tcsd_taxrateentry");
        rate.set("number", "YHS01");
        rate.set("name", "借款合同");
        SaveServiceHelper.save(new DynamicObject[]{rate});
        openHome();
        // This stamp-duty row is added directly to the bill, so the dialog opens holding it.
        int row = bill.getModel().createNewEntryRow("yhsentity");
        bill.getModel().setValue("taxrate", rate.getPkValue(), row);
        bill.getModel().setValue("period", "month", row);
        bill.getModel().setValue("effectivedate", date(2024, 1, 1), row);
        bill.selectEntryRow("categoryentryentity", card("yhs"));
        BaseView yhs = bill.getLastShownView();
        assertEquals("tctb_yhs_dialog", yhs.getFormId());
        assertEquals("month", yhs.getModel().getValue("period", 0));
        yhs.getModel().setValue("period", "season", 0);
        // Changing the period of an existing item asks "showConfirm_edit" with the item name.
        // Answering No restores "month" and keeps the dialog open.
        yhs.itemClick("submit");
        assertEquals("showConfirm_edit", yhs.getPendingConfirms().get(0).getCallBackId());
        assertTrue(yhs.getPendingConfirms().get(0).getDetail().contains("借款合同"));
        yhs.answerConfirm(MessageBoxResult.No);
        assertEquals("month", yhs.getModel().getValue("period", 0));
        assertFalse(yhs.isClosed());
    }

    @Test
    void stampDutyItemPickedInTheCardIsSavedAndReadsBackByName() {
        DynamicObject table = BusinessDataServiceHelper.newDynamicObject("tpo_tcsd_taxrate");
        table.set("startdate", date(2022, 10, 1));
        table.getDynamicObjectCollection("entryentity").addNew().set("subname", "借款合同");
        SaveServiceHelper.save(new DynamicObject[]{table});
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("tpo_tcsd_taxrateentry");
        // The item takes the table entry row's primary key as its id, points back to the table
        // through taxrange, and is a leaf, matching the F7 filter shown above.
        item.set("id", table.getDynamicObjectCollection("entryentity").get(0).getPkValue());
        item.set("name", "借款合同");
        item.set("taxrange", table);
        item.set("isleaf", true);
        SaveServiceHelper.save(new DynamicObject[]{item});
        openHome();
        // The taxation system is chosen before the stamp-duty card is opened.
        assertTrue(bill.f7Select("taxationsys", 1L));
        bill.selectEntryRow("categoryentryentity", card("yhs"));
        BaseView yhs = bill.getLastShownView();
        int row = yhs.getModel().createNewEntryRow("entryentity");
        assertTrue(yhs.f7Select("taxrate", row, new Object[]{item.getPkValue()}), yhs.getMessages().toString());
        yhs.getModel().setValue("declaretype", "ansb", row);
        yhs.getModel().setValue("period", "month", row);
        yhs.getModel().setValue("effectivedate", date(2024, 1, 1), row);
        yhs.getModel().setValue("expirydate", date(2024, 12, 31), row);
        yhs.itemClick("submit");
        assertTrue(yhs.isClosed(), yhs.getMessages().toString());
        home.itemClick("save");
        // Reloads the saved main record and reads the stamp-duty item back through taxrate.name.
        DynamicObject saved = BusinessDataServiceHelper.load("tctb_tax_main", "id,yhsentity.taxrate", null)[0];
        assertEquals("借款合同", saved.getDynamicObjectCollection("yhsentity").get(0).getString("taxrate.name"));
    }
}
