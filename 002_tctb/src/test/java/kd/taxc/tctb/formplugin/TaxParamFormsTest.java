/*
 * Drives the tax parameter list and form, the parameter application and the parameter plan against
 * app parameters seeded per org. seed builds a business cloud and the tctb app, registers the
 * app's parameter form in the system console table and stores four app parameters for the login
 * org, plus selectable parameter values. Opening or refreshing the list, searching it, or opening
 * the plan's parameter F7 copies those app parameters into tctb_taxparam records. param(key) reads
 * those records back, and value(key) finds selectable values. Tests then apply for changes, edit a
 * parameter directly, or group parameters and orgs into a plan.
 */
package kd.taxc.tctb.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormHost;

/** Tax parameter list, tax parameter form (tctb_taxparam), parameter application, parameter plan. */
class TaxParamFormsTest {
    /**
     * Entity id of the tax parameter records that the list syncs and the helpers query.
     */
    private static final String PARAM = "tctb_taxparam";

    private DynamicObject org;
    /**
     * The tctb app record. Parameters, application rows and the console row all reference its id.
     */
    private DynamicObject app;

    @BeforeEach
    void seed() {
        org = TestData.reset();
        DynamicObject taxc = TestData.save("bos_devportal_bizcloud", "number", "TAXC", "name", "税务云");
        app = TestData.save("bos_devportal_bizapp", "number", "tctb", "name", "税务基础资料", "bizcloud", taxc);
        // A raw insert through the sys route adds the console row tying the app id to form
        // tctb_appparam, with the enabled flag '1'.
        DB.execute(DBRoute.of("sys"), "insert into t_bas_sysparaconsole (fid, fappid, fformid, fenabled) values (?, ?, ?, '1')",
                new Object[]{"P1", app.getString("id"), "tctb_appparam"});
        long orgId = org.getLong("id");
        // The four app parameters of the login org: a boolean, a multi-select list, a single
        // choice and one the sync is expected to skip.
        appParam(orgId, "enableoverseastax", true);
        appParam(orgId, "hjtzrznd", ",jtzt_bn,bdzt_bn,");
        appParam(orgId, "declaremode", "2");
        appParam(orgId, "bdaudittype", "1");
        // Each value is saved with number, name and key all equal, so value(key) and the expected
        // display keys line up.
        for (String key : List.of("jtzt_bn", "jtzt_sn", "bdzt_bn", "bdzt_sn", "1", "2")) {
            TestData.save("tctb_param_value", "number", key, "name", key, "key", key);
        }
    }

    /**
     * Stores one app parameter value for the app and the given org; the value may be a Boolean or
     * a String.
     */
    private void appParam(long orgId, String key, Object value) {
        TestData.save("bos_appparameter", "appid", app.getString("id"), "orgid", orgId, "paramkey", key, "paramvalue", value);
    }

    /**
     * Returns the first tax parameter with this key, or null when none has been synced yet. It
     * does not filter by org, so with two orgs it can return either one.
     */
    private static DynamicObject param(String key) {
        return QueryServiceHelper.queryOne(PARAM, "id,paramname,paramvalue,ismultiple,avalibleval",
                new QFilter[]{new QFilter("paramkey", "=", key)});
    }

    /**
     * Opening the list syncs the org's parameters with display values. A refresh updates them
     * without adding rows, and a parameter held by an open application drops out of the list.
     */
    @Test
    void listSyncsTheOrgParametersAndHidesThoseInAnOpenApplication() {
        ListView list = FormHost.openList(PARAM);
        // The boolean true is shown as the yes text, and the name is resolved to the display name.
        assertEquals("是", param("enableoverseastax").getString("paramvalue"));
        assertEquals("启用境外税务", param("enableoverseastax").getString("paramname"));
        DynamicObject books = param("hjtzrznd");
        assertEquals("1", books.getString("ismultiple"));
        // Multi-select values are joined as display names, each followed by a full-width
        // semicolon, in the stored order.
        assertEquals("计提账簿本年；本地账簿本年；", books.getString("paramvalue"));
        assertEquals("按季", param("declaremode").getString("paramvalue"));
        // bdaudittype was seeded but is not synced. defaultorg was never seeded and is not
        // expected either.
        assertNull(param("bdaudittype"), "ignored parameter");
        assertNull(param("defaultorg"), "base data parameter");
        // Three rows remain: enableoverseastax, hjtzrznd and declaremode. btnnew is hidden, so no
        // parameter can be created from the list.
        assertEquals(3, list.getListRows().length);
        assertEquals(Boolean.FALSE, list.isVisible("btnnew"));

        // a refresh syncs again: changed values are updated in place
        DynamicObject mode = QueryServiceHelper.queryOne("bos_appparameter", "id", new QFilter[]{new QFilter("paramkey", "=", "declaremode")});
        DynamicObject modeValue = TestData.load("bos_appparameter", mode.get("id"));
        modeValue.set("paramvalue", "1");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{modeValue});
        list.invokeOperation("refresh");
        assertEquals("按月", param("declaremode").getString("paramvalue"));
        // The count stays at three, so the refresh changed the existing row instead of adding
        // another.
        assertEquals(3, QueryServiceHelper.query(PARAM, "id", null).size());

        // a parameter of an application still open is not listed, and cannot be applied for again
        TestData.save("tctb_param_apply", "billno", "A1", "billstatus", "A", "org", org, "entryentity",
                applyRows("申报方式"));
        list.invokeOperation("refresh");
        // Only declaremode disappears; the other two rows stay.
        assertEquals(2, list.getListRows().length);
        assertFalse(Arrays.stream(list.getListRows()).anyMatch(r -> r.getPkValue().equals(param("declaremode").get("id"))));
    }

    /**
     * Searching with two org ids syncs the parameters of the second org too, with its own value.
     */
    @Test
    void searchOnTwoOrgsSyncsTheParametersOfBoth() {
        ListView list = FormHost.openList(PARAM);
        DynamicObject other = TestData.save("bos_org", "number", "ORG2", "name", "组织二");
        appParam(other.getLong("id"), "declaremode", "1");
        // The filter on org.id carries both primary keys as a list.
        list.searchList(Map.of("org.id", List.of(org.getPkValue(), other.getPkValue())));
        // The second org's value "1" is synced as the by-month display text, beside the login
        // org's row for the same key.
        assertEquals("按月", QueryServiceHelper.queryOne(PARAM, "paramvalue", new QFilter[]{new QFilter("paramkey", "=", "declaremode"),
                new QFilter("org", "=", other.getPkValue())}).getString("paramvalue"));
    }

    /**
     * Builds one detached entry row naming the app and a parameter's display name. The returned
     * collection is then saved as the application's entries.
     */
    private DynamicObjectCollection applyRows(String paramName) {
        DynamicObject apply = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("tctb_param_apply");
        DynamicObjectCollection rows = apply.getDynamicObjectCollection("entryentity");
        DynamicObject row = rows.addNew();
        row.set("app", app);
        row.set("paramname", paramName);
        return rows;
    }

    /**
     * Applying from the list refuses the overseas switch outside the root org. Otherwise it opens
     * a new application prefilled with the selected parameters, checks the picked values and then
     * blocks the parameters it holds.
     */
    @Test
    void applyOpensTheApplicationAndPrefillsAndChecksValues() {
        ListView list = FormHost.openList(PARAM);

        // the overseas tax switch is the root org's
        list.selectRows(param("enableoverseastax").get("id"));
        list.invokeOperation("createapply");
        // One error, and no form is shown.
        assertEquals(List.of("非根组织无法修改启用海外税参数。"), list.getMessages("error"));
        assertTrue(list.getShownViews().isEmpty());

        Object booksId = param("hjtzrznd").get("id");
        Object modeId = param("declaremode").get("id");
        // Two rows are selected in this order. The application rows below must follow it.
        list.selectRows(booksId, modeId);
        list.invokeOperation("createapply");
        BaseView apply = list.getLastShownView();
        assertEquals("tctb_param_apply", apply.getFormId());
        assertEquals(OperationStatus.ADDNEW, apply.getFormShowParameter().getStatus());
        assertEquals(org.getPkValue(), ((DynamicObject) apply.getModel().getValue("org")).getPkValue());
        DynamicObjectCollection rows = apply.getModel().getEntryEntity("entryentity");
        assertEquals(List.of("hjtzrznd", "declaremode"), rows.stream().map(r -> r.getString("paramkey")).collect(Collectors.toList()));
        assertEquals(app.getPkValue(), rows.get(0).getDynamicObject("app").getPkValue());
        // Prefilling must not mark the new application as changed, so closing it would not prompt.
        assertFalse(apply.getModel().getDataChanged());
        // The entry grid's metadata has heightLimit turned off.
        assertEquals(Boolean.FALSE, apply.getControlMetadata("entryentity").get("heightLimit"));

        // values offered are the parameter's own; books of this and last year do not go together
        assertFalse(apply.f7Select("paramvalue", 1, new Object[]{value("jtzt_bn")}));
        // The F7 accepts both values, but the plugin then raises the book conflict error and
        // clears row 0. A true result alone does not mean the values were kept.
        assertTrue(apply.f7Select("paramvalue", 0, new Object[]{value("jtzt_bn"), value("jtzt_sn")}));
        assertEquals("不能同时选择同一账簿的本年选项与上年选项，请修改。", last(apply.getMessages("error")));
        assertTrue(((DynamicObjectCollection) apply.getModel().getValue("paramvalue", 0)).isEmpty());
        // Picking two values for the single-choice row is accepted by the F7 but answered with the
        // not-multi-select error.
        assertTrue(apply.f7Select("paramvalue", 1, new Object[]{value("1"), value("2")}));
        assertEquals("该参数不是多选参数", last(apply.getMessages("error")));
        // This year of one book together with last year of another is allowed, and both values
        // stay.
        assertTrue(apply.f7Select("paramvalue", 0, new Object[]{value("jtzt_bn"), value("bdzt_sn")}));
        assertEquals(2, ((DynamicObjectCollection) apply.getModel().getValue("paramvalue", 0)).size());

        // the application now holds its parameters back
        apply.invokeOperation("save");
        list.selectRows(modeId);
        list.invokeOperation("createapply");
        // Saving made the application open, so selecting declaremode again yields one tip that the
        // parameter is already in an application, not a new form.
        assertEquals(List.of("所选参数包含已在申请流程中的参数，请勿重复选择。"), list.getMessages("tip"));

        list.invokeOperation("viewapply");
        ListView applications = (ListView) list.getLastShownView();
        assertEquals("tctb_param_apply", applications.getEntityId());
        // viewapply opens the application list, which holds the single saved application.
        assertEquals(1, applications.getListRows().length);
    }

    /**
     * Id of the selectable parameter value with this key. It throws when no such value was seeded,
     * because queryOne then returns null.
     */
    private static Object value(String key) {
        return QueryServiceHelper.queryOne("tctb_param_value", "id", new QFilter[]{new QFilter("key", "=", key)}).get("id");
    }

    @Test
    void parameterFormShowsChoicesAndRefusesConflictingBooks() {
        // The list is opened only for its sync, so that param() finds the records opened below.
        FormHost.openList(PARAM);
        BaseView mode = FormHost.openBill(PARAM, param("declaremode").get("id"));
        ComboEdit combo = mode.getControl("paramvalue");
        // The combo offers exactly the seeded choices "1" and "2", sorted here before comparing,
        // and shows the stored "2" without marking the model changed.
        assertEquals(List.of("1", "2"), combo.getComboItems().stream().map(ComboItem::getValue).sorted().collect(Collectors.toList()));
        assertEquals("2", mode.getModel().getValue("paramvalue"));
        assertFalse(mode.getModel().getDataChanged());

        BaseView books = FormHost.openBill(PARAM, param("hjtzrznd").get("id"));
        // mulvalue keeps keys inside delimiters, as in ",bdzt_bn,jtzt_bn,", so empty parts from
        // splitting are dropped before the compare.
        assertEquals(List.of("bdzt_bn", "jtzt_bn"), Arrays.stream(books.getModel().getValue("mulvalue").toString().split(","))
                .filter(s -> !s.isEmpty()).sorted().collect(Collectors.toList()));
        // This year and last year of the same book make the save fail with the conflict error, and
        // the stored display value stays as seeded.
        books.getModel().setValue("mulvalue", ",jtzt_bn,jtzt_sn,");
        books.invokeOperation("save");
        assertEquals(List.of("不能同时选择同一账簿的本年选项与上年选项，请修改。"), books.getMessages("error"));
        assertEquals("计提账簿本年；本地账簿本年；", param("hjtzrznd").getString("paramvalue"));

        mode.getModel().setValue("paramvalue", "1");
        // A single-choice change to an allowed value saves.
        assertTrue(mode.invokeOperation("save").isSuccess());
    }

    /**
     * A plan row needs a parameter before values, and the parameter F7 syncs and filters the list.
     * Values must belong to the chosen parameter, and changing the parameter clears them.
     * Save-and-copy keeps rows on a new page, and the same org and parameter cannot appear in two
     * plans.
     */
    @Test
    void parameterPlanF7sDuplicatesAndSaveCopy() {
        BaseView plan = FormHost.open("tctb_taxparam_plan");
        plan.getModel().setValue("name", "方案一");
        plan.getModel().createNewEntryRow("paramentry");
        // With no parameter on row 0 the value F7 is refused with a prompt to choose the parameter
        // first.
        assertFalse(plan.f7Select("paramvalue", 0, new Object[]{value("1")}));
        assertEquals(List.of("请先选择参数名称"), plan.getMessages("error"));

        // opening the parameter F7 syncs the login org's parameters and lists only them
        assertNull(param("declaremode"));
        // An empty selection only opens the F7, which triggers the sync. Its result is not
        // checked.
        plan.f7Select("paramname", 0, new Object[0]);
        assertTrue(plan.f7Select("paramname", 0, new Object[]{param("declaremode").get("id")}));
        // The last F7 opened carries the custom parameter "hide" with value "1".
        assertEquals("1", plan.getLastF7Parameter().getCustomParam("hide"));
        assertTrue(plan.f7Select("paramvalue", 0, new Object[]{value("2")}));
        // jtzt_bn is not a value of declaremode, so it is refused.
        assertFalse(plan.f7Select("paramvalue", 0, new Object[]{value("jtzt_bn")}));
        plan.f7Select("paramname", 0, new Object[]{param("hjtzrznd").get("id")});
        // Switching the row to hjtzrznd clears the value "2" picked for the earlier parameter.
        assertTrue(((DynamicObjectCollection) plan.getModel().getValue("paramvalue", 0)).isEmpty());
        plan.getModel().createNewEntryRow("orgentry");
        plan.getModel().setValue("org", org.getPkValue(), 0);

        // save and copy: saved, then a new plan on the page holding the saved plan's parameters and orgs
        plan.itemClick("tbmain", "savecopy");
        // Exactly one plan is stored, and the page is back in add-new status with an empty name.
        assertEquals(1, QueryServiceHelper.query("tctb_taxparam_plan", "id", null).size());
        assertEquals(OperationStatus.ADDNEW, plan.getFormShowParameter().getStatus());
        assertEquals("", plan.getModel().getValue("name"));
        // The copy keeps row 0's parameter and the org row of the saved plan.
        assertEquals(param("hjtzrznd").get("id"), ((DynamicObject) plan.getModel().getValue("paramname", 0)).getPkValue());
        assertEquals(org.getPkValue(), ((DynamicObject) plan.getModel().getValue("org", 0)).getPkValue());

        // the same parameter of the same org in a second plan is refused
        plan.getModel().setValue("name", "方案二");
        plan.itemClick("tbmain", "bar_save");
        // The error names the org, the app and the parameter, plus the plan that already holds
        // them. Only the last message is checked.
        assertEquals("组织一组织的税务基础资料应用核算主体认定账簿参数已在方案一方案中设置,请在方案一方案中修改。", last(plan.getMessages("error")));
        // Still one plan, so the refused save stored nothing.
        assertEquals(1, QueryServiceHelper.query("tctb_taxparam_plan", "id", null).size());
    }

    /**
     * Returns the newest message, or null for an empty list, so an assertEquals against it fails
     * cleanly instead of throwing.
     */
    private static String last(List<String> l) {
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }
}
