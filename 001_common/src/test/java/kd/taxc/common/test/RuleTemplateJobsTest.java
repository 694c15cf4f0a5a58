/*
 * Drives the filter-condition dialog and three rule template bills through the FormHost stub.
 * dataSource and field seed a data source and its fields, and can link the source to a rule whose
 * billno is a form id. openDialog and the bill tests open forms with custom parameters, add
 * SimpleFilterRow values to the FilterGrid, click buttons and select F7 values. The asserts check
 * the columns offered, the dialog's return map, the values written back into the bill, and the
 * messages on the view or its opener.
 */
package kd.taxc.common.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.mvc.base.BaseView;
import kd.bos.stub.FormHost;

/** Filter-condition dialog, rule template bill, new rule template bill. */
public class RuleTemplateJobsTest extends CommonTestBase {

    private DynamicObject dataSource(String entityName, String ruleNo) {
        DynamicObject ds = newObj("tctb_datasource");
        ds.set("number", entityName);
        ds.set("name", entityName);
        ds.set("ischild", Boolean.TRUE);
        save(ds);
        // With ruleNo set, a peek rule with that billno is linked through a pkrules row that
        // shares the source's primary key. The tcvat_rule_income tests accept a source as table
        // only when it has such a link.
        if (ruleNo != null) {
            DynamicObject rule = newObj("tctb_peekrule");
            rule.set("billno", ruleNo);
            save(rule);
            DynamicObject pk = newObj("tctb_datasource_pkrules");
            pk.set("id", ds.getPkValue());
            pk.set("basedataid", rule);
            save(pk);
        }
        return ds;
    }

    private DynamicObject field(DynamicObject ds, String sub, String name, String caption, boolean where) {
        DynamicObject f = newObj("tctb_datasource_entry");
        // The field number is "sub.name". wherestate true makes the field a filter column; fields
        // with false can still serve as amount fields.
        f.set("number", sub + "." + name);
        f.set("name", caption);
        f.set("tableid", ds.getPkValue());
        f.set("fieldsubname", sub);
        f.set("fieldname", name);
        f.set("bizsubname", caption);
        f.set("wherestate", where);
        return save(f);
    }

    private static SimpleFilterRow row(String compare, String field, Object value) {
        FilterValue v = new FilterValue();
        v.setValue(value);
        // A filter row for one field with a single value; the compare code is passed through
        // unchanged.
        return new SimpleFilterRow("", compare, field, "", "0", Collections.singletonList(v));
    }

    private static FilterGrid grid(BaseView dialog) {
        return dialog.getControl("filtergridap");
    }

    private BaseView openDialog(DynamicObject ds, String orgId, Map<String, Object> more) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tctb_filtercondition");
        // The dialog gets the entity number from the source's name, plus the source id and org id,
        // and more adds any extra custom params.
        p.setCustomParam("entityNumber", ds.getString("name"));
        p.setCustomParam("entityId", ds.getPkValue());
        p.setCustomParam("orgid", orgId);
        more.forEach(p::setCustomParam);
        return FormHost.open(p);
    }

    @Test
    void filterDialogReturnsFilterJson() {
        DynamicObject org = org("A01", "甲公司");
        DynamicObject ds = dataSource("sim_vatinvoice", null);
        field(ds, "sim_vatinvoice", "buyername", "购买方", true);
        field(ds, "sim_vatinvoice", "invoicetype", "发票类型", true);
        field(ds, "sim_vatinvoice", "amount", "金额", false);
        BaseView dialog = openDialog(ds, String.valueOf(id(org)), new HashMap<>());

        List<String> columns = grid(dialog).getFilterColumns().stream()
                .map(c -> c.get("fieldName") + "=" + c.get("fieldCaption")).collect(Collectors.toList());
        // invoicetype becomes two columns, its number and its name, captioned with a suffix and
        // listed before plain fields. amount has wherestate false and is not offered.
        assertEquals(List.of("invoicetype.number=发票类型编码", "invoicetype.name=发票类型名称", "buyername=购买方"), columns);
        assertEquals("sim_vatinvoice", grid(dialog).getEntityNumber());

        grid(dialog).getFilterGridState().getFilterCondition().getFilterRow().add(row("67", "buyername", "乙公司"));
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        // Confirming closes the dialog and returns a map with a readable description and the
        // filter JSON.
        Map<String, Object> ret = (Map<String, Object>) dialog.getReturnData();
        assertEquals("购买方 等于 乙公司", ret.get("filterdescription"));
        assertTrue(((String) ret.get("filtervalue")).contains("buyername"));
    }

    @Test
    void invoiceDialogHidesTaxRateOnRequestAndConfirmsEmptyCondition() {
        DynamicObject ds = dataSource("sim_vatinvoice", null);
        field(ds, "sim_vatinvoice", "buyername", "购买方", true);
        field(ds, "sim_vatinvoice", "taxrate", "税率(%)", true);
        List<String> shown = grid(openDialog(ds, "0", new HashMap<>())).getFilterColumns().stream()
                .map(c -> c.get("fieldName") + "=" + c.get("fieldCaption")).collect(Collectors.toList());
        // The "(%)" suffix is dropped from the tax rate caption.
        assertEquals(List.of("buyername=购买方", "taxrate=税率"), shown);
        // The NO_TAXRATE param removes the tax rate column entirely.
        BaseView dialog = openDialog(ds, "0", Map.of("NO_TAXRATE", "true"));
        assertEquals(List.of("buyername"), grid(dialog).getFilterColumns().stream()
                .map(c -> c.get("fieldName")).collect(Collectors.toList()));
        dialog.click("btnok");
        // An empty condition returns empty strings rather than null.
        assertEquals(Map.of("filtervalue", "", "filterdescription", ""), dialog.getReturnData());
    }

    @Test
    void filterRowF7LimitsInvoiceTypesAndPreselects() {
        DynamicObject org = org("A01", "甲公司");
        DynamicObject ds = dataSource("sim_vatinvoice", null);
        field(ds, "sim_vatinvoice", "invoicetype", "发票类型", true);
        for (String no : new String[]{"1", "2", "3"}) {
            DynamicObject t = newObj("bd_invoicetype");
            t.set("number", no);
            t.set("name", "类型" + no);
            // Type 3 is disabled, so only types 1 and 2 reach the page cache below.
            t.set("enable", "3".equals(no) ? "0" : "1");
            save(t);
        }
        BaseView dialog = openDialog(ds, String.valueOf(id(org)), Map.of("NO_SPECIAL", "true"));
        assertEquals("1,2", dialog.getPageCache().get("invoice_type"));
        grid(dialog).getFilterGridState().getFilterCondition().getFilterRow().add(row("17", "invoicetype.number", "2"));

        // The F7 on row 0 is not cancelled; it gets one custom filter and preselects the single
        // type already in the row.
        BeforeFilterF7SelectEvent evt = grid(dialog).f7Select(0, "invoicetype.number", "bd_invoicetype", "number");
        assertFalse(evt.isCancel());
        assertEquals(1, evt.getCustomQFilters().size());
        assertEquals(1, evt.getSelectedIds().length);

        // Row index 2 is requested while only one row exists, so the F7 is cancelled; the tip
        // names row 3, the index plus one.
        BeforeFilterF7SelectEvent beyond = grid(dialog).f7Select(2, "invoicetype.number", "bd_invoicetype", "number");
        assertTrue(beyond.isCancel());
        assertEquals(List.of("第3行之前存在配置行未配置数据的情况，请先配置好。"), dialog.getMessages("tip"));
    }

    @Test
    void voucherDialogDefaultsToMainBookAndAuditedStatus() {
        DynamicObject book = newObj("bd_accountbookstype");
        book.set("number", "BT01");
        // The account book type whose default the voucher dialog uses, with accounttype "1".
        book.set("accounttype", "1");
        save(book);
        DynamicObject ds = dataSource("gl_voucher", null);
        field(ds, "gl_voucher", "booktype", "账簿类型", true);
        field(ds, "gl_voucher", "billstatus", "凭证状态", true);
        BaseView dialog = openDialog(ds, "0", new HashMap<>());
        List<SimpleFilterRow> rows = grid(dialog).getFilterGridState().getFilterCondition().getFilterRow();
        // Both rows are added when the dialog opens: the book type number and the status "C".
        assertEquals("booktype.number=BT01,billstatus=C", rows.stream()
                .map(r -> r.getFieldName() + "=" + r.getValue().get(0).getValue()).collect(Collectors.joining(",")));
        dialog.click("btncancel");
        assertTrue(dialog.isClosed());
        // Cancel closes the dialog without return data.
        assertNull(dialog.getReturnData());
    }

    @Test
    void voucherDimensionInWrongFormatIsEmptiedAndToldOnTheOpener() {
        DynamicObject ds = dataSource("gl_voucher", null);
        field(ds, "gl_voucher", "assgrp", "核算维度", true);
        BaseView opener = FormHost.open("tcvat_rule_income");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tctb_filtercondition");
        p.setCustomParam("entityNumber", "gl_voucher");
        p.setCustomParam("entityId", ds.getPkValue());
        // Opened from a bill so the dialog has an opener, which receives the tip below.
        opener.showForm(p);
        BaseView dialog = opener.getLastShownView();
        // The assgrp column offers two compare types.
        assertEquals(2, ((List<?>) grid(dialog).getFilterColumns().get(0).get("compareTypes")).size());
        SimpleFilterRow assgrp = row("59", "assgrp", "打印机");
        grid(dialog).getFilterGridState().getFilterCondition().getFilterRow().add(assgrp);
        dialog.click("btnok");
        // A value without the "type:value" shape shown in the tip is emptied on confirm, and the
        // dialog still returns its other rows.
        assertTrue(assgrp.getValue().isEmpty());
        assertEquals(List.of("输入的核算维度条件格式不正确，核算维度过滤条件已置空，正确格式如:物料:打印机."), opener.getMessages("tip"));
        // The default book type row survives, so the filter JSON still contains it.
        assertTrue(((String) ((Map<String, Object>) dialog.getReturnData()).get("filtervalue")).contains("booktype.number"));
    }

    @Test
    void ruleTemplateEditsRowFilterThroughDialog() {
        DynamicObject org = org("A01", "甲公司");
        DynamicObject ds = dataSource("sim_vatinvoice", "tcvat_rule_income");
        DynamicObject other = dataSource("gl_voucher", null);
        field(ds, "sim_vatinvoice", "buyername", "购买方", true);
        DynamicObject amount = field(ds, "tdm_balance_new", "closinglocalcurrency", "期末余额", false);
        DynamicObject foreign = field(other, "gl_voucher", "amount", "金额", false);

        BillShowParameter p = new BillShowParameter();
        p.setFormId("tcvat_rule_income");
        p.setCustomParam("orgid", id(org));
        BaseView bill = FormHost.open(p);
        // The org comes from the orgid param, and ruletype defaults to "private".
        assertEquals(id(org), bill.getModel().getDataEntity().getDynamicObject("org").getLong("id"));
        assertEquals("private", bill.getModel().getValue("ruletype"));

        bill.getModel().createNewEntryRow("entryentity");
        bill.itemClick("setting");
        // A row without a data source cannot open the filter dialog: a tip is shown and no view
        // opens.
        assertEquals(List.of("请先选择数据源。"), bill.getMessages("tip"));
        assertTrue(bill.getShownViews().isEmpty());

        // An amount field is refused before any table is chosen.
        assertFalse(bill.f7Select("amountfield", 0, new Object[]{id(amount)}));
        // other has no peek rule link and is refused; ds is linked and accepted.
        assertFalse(bill.f7Select("table", 0, new Object[]{id(other)}));
        assertTrue(bill.f7Select("table", 0, new Object[]{id(ds)}));
        // A field of another data source is refused; one of the chosen source is accepted and sets
        // absolute to true.
        assertFalse(bill.f7Select("amountfield", 0, new Object[]{id(foreign)}));
        assertTrue(bill.f7Select("amountfield", 0, new Object[]{id(amount)}));
        assertEquals(Boolean.TRUE, bill.getModel().getValue("absolute", 0));

        bill.itemClick("setting");
        BaseView dialog = bill.getLastShownView();
        assertEquals("tctb_filtercondition", dialog.getFormId());
        // The dialog gets the bill's org id as a string.
        assertEquals(String.valueOf(id(org)), dialog.getFormShowParameter().getCustomParam("orgid"));
        grid(dialog).getFilterGridState().getFilterCondition().getFilterRow().add(row("67", "buyername", "乙公司"));
        dialog.click("btnok");
        // Confirming writes the description and the condition JSON into row 0.
        assertEquals("购买方 等于 乙公司", bill.getModel().getValue("filtercondition", 0));
        String json = (String) bill.getModel().getValue("conditionjson", 0);
        assertTrue(json.contains("乙公司"));

        bill.itemClick("setting");
        // Reopening the dialog restores its rows from the stored condition JSON.
        List<SimpleFilterRow> restored = grid(bill.getLastShownView()).getFilterGridState().getFilterCondition().getFilterRow();
        assertEquals("buyername", restored.get(0).getFieldName());

        // Choosing another linked table clears the condition, the amount field and the absolute
        // flag.
        assertTrue(bill.f7Select("table", 0, new Object[]{id(dataSource("tdm_balance_new", "tcvat_rule_income"))}));
        assertTrue(StringUtils.isBlank((String) bill.getModel().getValue("conditionjson", 0)));
        assertNull(bill.getModel().getValue("amountfield", 0));
        assertEquals(Boolean.FALSE, bill.getModel().getValue("absolute", 0));
    }

    @Test
    void incomeTemplateOfMsLimitsBalanceFieldsToDebitAndCredit() {
        DynamicObject ms = newObj("bd_taxationsys");
        ms.set("number", "MS");
        save(ms);
        DynamicObject ds = dataSource("tdm_balance_new", "tcvat_rule_income");
        DynamicObject debit = field(ds, "tdm_balance_new", "debitlocalcurrency", "借方金额", false);
        DynamicObject closing = field(ds, "tdm_balance_new", "closinglocalcurrency", "期末余额", false);
        BaseView bill = FormHost.open("tcvat_rule_income");
        // With taxation system "MS", only the debit field is accepted as amount field, and it
        // leaves absolute false.
        bill.getModel().setValue("taxation", ms.getPkValue());
        bill.getModel().createNewEntryRow("entryentity");
        assertTrue(bill.f7Select("table", 0, new Object[]{id(ds)}));
        assertFalse(bill.f7Select("amountfield", 0, new Object[]{id(closing)}));
        assertTrue(bill.f7Select("amountfield", 0, new Object[]{id(debit)}));
        assertEquals(Boolean.FALSE, bill.getModel().getValue("absolute", 0));
    }

    @Test
    void deductTemplateSecondEntryUsesItsOwnDialogAction() {
        DynamicObject ds = dataSource("sim_vatinvoice", "tcvat_rule_deduct");
        field(ds, "sim_vatinvoice", "buyername", "购买方", true);
        BaseView bill = FormHost.open("tcvat_rule_deduct");
        // The second entry has its own table1, setting1 and filtercondition1 keys, and its dialog
        // writes back only to them.
        bill.getModel().createNewEntryRow("entryentity1");
        assertTrue(bill.f7Select("table1", 0, new Object[]{id(ds)}));
        bill.itemClick("setting1");
        BaseView dialog = bill.getLastShownView();
        grid(dialog).getFilterGridState().getFilterCondition().getFilterRow().add(row("59", "buyername", "乙"));
        dialog.click("btnok");
        assertEquals("购买方 包含 乙", bill.getModel().getValue("filtercondition1", 0));
    }

    @Test
    void newRuleTemplateEditsFilterAndAdvancedConfig() {
        DynamicObject org = org("A01", "甲公司");
        DynamicObject ds = dataSource("sim_vatinvoice", null);
        field(ds, "sim_vatinvoice", "buyername", "购买方", true);
        DynamicObject amount = field(ds, "sim_vatinvoice", "amount", "金额", false);

        BillShowParameter p = new BillShowParameter();
        p.setFormId("tccit_yj_rule");
        p.setCustomParam("orgid", id(org));
        // The ruletype param overrides the "private" default.
        p.setCustomParam("ruletype", "public");
        BaseView bill = FormHost.open(p);
        assertEquals("public", bill.getModel().getValue("ruletype"));
        // null means the enabled state of the entry was never set on this bill.
        assertNull(bill.isEnabled("entryentity"));

        bill.getModel().createNewEntryRow("entryentity");
        bill.itemClick("setadvancedconf");
        // The advanced config needs a data source first, just like the filter dialog.
        assertEquals(List.of("请先选择数据源。"), bill.getMessages("tip"));
        assertTrue(bill.f7Select("table", 0, new Object[]{id(ds)}));
        assertTrue(bill.f7Select("amountfield", 0, new Object[]{id(amount)}));
        assertEquals(Boolean.FALSE, bill.getModel().getValue("absolute", 0));
        // Choosing an amount field sets absolute false and writes the default advanced config
        // text.
        assertEquals("取数逻辑：本期合计", bill.getModel().getValue("advancedconf", 0));

        bill.itemClick("setting");
        BaseView dialog = bill.getLastShownView();
        // The dialog receives the bill's ruletype.
        assertEquals("public", dialog.getFormShowParameter().getCustomParam("ruletype"));
        grid(dialog).getFilterGridState().getFilterCondition().getFilterRow().add(row("67", "buyername", "乙公司"));
        dialog.click("btnok");
        assertEquals("购买方 等于 乙公司", bill.getModel().getValue("filtercondition", 0));

        bill.getModel().setValue("datatype", "jsflqs", 0);
        // The data type and tax rate set on the row are passed into the advanced config dialog.
        bill.getModel().setValue("vatrate", new BigDecimal("0.13"), 0);
        bill.itemClick("setadvancedconf");
        BaseView conf = bill.getLastShownView();
        assertEquals("tctb_rule_advancedconf", conf.getFormId());
        assertEquals("bqhj", conf.getModel().getValue("accesslogic"));
        // The dialog opens with the default access logic and the row's tax rate.
        assertEquals(0, new BigDecimal("0.13").compareTo((BigDecimal) conf.getModel().getValue("vatrate")));
        conf.getModel().setValue("accesslogic", "qmye");
        conf.getModel().setValue("vatrate", new BigDecimal("0.09"));
        conf.click("btnok");
        assertEquals("取数逻辑：期末余额", bill.getModel().getValue("advancedconf", 0));
        // Confirming writes the new access logic text, a JSON holding the access logic and the
        // amount field name, and the new tax rate back to the row.
        assertTrue(((String) bill.getModel().getValue("advancedconfjson", 0)).contains("\"accesslogic\":\"qmye\",\"fieldname\":\"amount\""));
        assertEquals(0, new BigDecimal("0.09").compareTo((BigDecimal) bill.getModel().getValue("vatrate", 0)));

        bill.getModel().setValue("datatype", "je", 0);
        // Switching the data type to "je" resets the row's tax rate to zero.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) bill.getModel().getValue("vatrate", 0)));
    }

    @Test
    void openedFromRuleQueryIsReadOnly() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("tccit_yj_rule");
        // Opened from the rule query form, so the entry and base info are disabled and the save
        // button is hidden.
        p.setParentFormId("tccit_yj_rule_query");
        BaseView bill = FormHost.open(p);
        assertEquals(Boolean.FALSE, bill.isEnabled("entryentity"));
        assertEquals(Boolean.FALSE, bill.isEnabled("fs_baseinfo"));
        assertEquals(Boolean.FALSE, bill.isVisible("bar_save"));
    }
}
