/*
 * Tests the provision plan bill and list forms through a stub form host. Before each test, data is
 * reset and a country is saved with two taxation systems, a tax area group with one enabled area,
 * and two tax categories. Bill tests show that an F7 is accepted only after the field before it is
 * filled: plan use before tax system, tax system before tax type. Changing plan use resets both of
 * those fields. Other tests cover preset plan locking, import numbering, the list's default
 * taxation system and plan-use filters, and assigning selected plans to share plans.
 */
package kd.taxc.tctb.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.FormHost;

/** Provision plan list, provision plan bill (itp_proviston_plan). */
class ProvisionPlanFormsTest {
    private static final String PLAN = "itp_proviston_plan";

    /**
     * Holds the org returned by reset; it is the scope of the permission grant.
     */
    private DynamicObject org;
    private DynamicObject chn;
    private DynamicObject other;
    private DynamicObject areaGroup;
    private DynamicObject vat;
    private DynamicObject cit;

    @BeforeEach
    void seed() {
        // reset returns an org record, which the permission test grants its right on.
        org = TestData.reset();
        DynamicObject country = TestData.save("bd_country", "number", "CN", "name", "中国");
        // Saved with an explicit id of 1 so the list's taxation system combo value and default can
        // be checked against "1".
        chn = TestData.save("bd_taxationsys", "id", 1L, "number", "001", "name", "中国税收制度", "countryid", country);
        other = TestData.save("bd_taxationsys", "number", "XYZ", "name", "其他税制", "countryid", country);
        areaGroup = TestData.save("bastax_taxareagroup", "number", "CN-ALL", "name", "全国");
        // An enabled area in the same country with areaGroup as its group; picking chn fills the
        // plan's tax area with areaGroup.
        TestData.save("bastax_taxarea", "number", "CN01", "name", "全国", "country", country, "group", areaGroup, "enable", "1");
        vat = TestData.save("bd_taxcategory", "number", "001", "name", "增值税");
        cit = TestData.save("bd_taxcategory", "number", "007", "name", "企业所得税");
    }

    @Test
    void newPlanDefaultsCascadesAndF7Rules() throws Exception {
        BaseView view = FormHost.open(PLAN);
        // A new plan's start date defaults to 2000-01-01.
        assertEquals("2000-01-01", new SimpleDateFormat("yyyy-MM-dd").format(view.getModel().getValue("startdate")));

        // the tax system F7 needs the plan use first
        assertFalse(view.f7Select("taxsystem", chn.getPkValue()));
        assertEquals(List.of("请先填写“方案用途”。"), view.getMessages("tip"));

        // Plan use is stored as comma-wrapped codes: ",1," provision, ",2," payment, ",1,2," both.
        view.getModel().setValue("planuse", ",1,");
        assertTrue(view.f7Select("taxsystem", chn.getPkValue()));
        // Picking the taxation system fills in the tax area with the seeded area group.
        assertEquals(areaGroup.getPkValue(), ((DynamicObject) view.getModel().getValue("taxarea")).getPkValue());

        // provision of VAT: dimension provision offered and editable, cycle required
        assertTrue(view.f7Select("taxtype", vat.getPkValue()));
        assertEquals(Boolean.TRUE, view.isVisible("isdimprovision"));
        assertEquals(Boolean.TRUE, view.isEnabled("isdimprovision"));
        assertEquals(Boolean.TRUE, view.isMustInput("cycle"));

        // payment plan of income tax: dimension provision fixed on, no cycle
        view.getModel().setValue("planuse", ",2,");
        assertNull(view.getModel().getValue("taxsystem"));
        assertNull(view.getModel().getValue("taxtype"));
        assertTrue(view.f7Select("taxsystem", chn.getPkValue()));
        assertTrue(view.f7Select("taxtype", cit.getPkValue()));
        // For this case dimension provision is forced on and locked, and the cycle is hidden and
        // optional.
        assertEquals(Boolean.TRUE, view.getModel().getValue("isdimprovision"));
        assertEquals(Boolean.FALSE, view.isEnabled("isdimprovision"));
        assertEquals(Boolean.FALSE, view.isVisible("cycle"));
        assertEquals(Boolean.FALSE, view.isMustInput("cycle"));
    }

    @Test
    void taxTypeF7OffersOnlyTheTypesOfThePlanUseAndNeedsATaxSystem() {
        BaseView view = FormHost.open(PLAN);
        view.getModel().setValue("planuse", ",2,");
        // Under plan use 2, tax type is refused until a taxation system is set.
        assertFalse(view.f7Select("taxtype", vat.getPkValue()));
        assertEquals(List.of("请先填写“税收制度”。"), view.getMessages("tip"));

        DynamicObject stamp = TestData.save("bd_taxcategory", "number", "018", "name", "印花税");
        view.f7Select("taxsystem", chn.getPkValue());
        // Only tax types that fit the plan use are offered; here VAT is accepted and the 018
        // category is not.
        assertFalse(view.f7Select("taxtype", stamp.getPkValue()), "018 has no payment plan");
        assertTrue(view.f7Select("taxtype", vat.getPkValue()));
    }

    @Test
    void presetPlanIsLockedAndSaveNeedsTheOrgRight() {
        // systemset "1" marks a preset plan, and its name, tax type and save are disabled.
        DynamicObject preset = TestData.save(PLAN, "number", "P1", "name", "预置", "systemset", "1", "planuse", ",1,",
                "taxsystem", chn, "taxtype", vat, "enable", "1");
        BaseView view = FormHost.openBill(PLAN, preset.getPkValue());
        assertEquals(Boolean.FALSE, view.isEnabled("name"));
        assertEquals(Boolean.FALSE, view.isEnabled("taxtype"));
        assertEquals(Boolean.FALSE, view.isEnabled("save"));

        DynamicObject own = TestData.save(PLAN, "number", "P2", "name", "自建", "systemset", "0", "planuse", ",1,");
        // Grants a permission item on the plan form to the reset org; the id string is passed as
        // is.
        TestData.grant("itp", PLAN, "4715a0df000000ac", org.getLong("id"));
        BaseView ownView = FormHost.openBill(PLAN, own.getPkValue());
        // For the plan with systemset "0" and the right, the view leaves name and save with no set
        // state (null), unlike the FALSE on the preset.
        assertNull(ownView.isEnabled("name"));
        assertNull(ownView.isEnabled("save"));
    }

    @Test
    void importNumbersRecordsWithoutANumber() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_importstart");
        // The import start form is told which bill it imports through the BillFormId parameter.
        p.setCustomParam("BillFormId", PLAN);
        ImportLogger logger = new ImportLogger();
        // Base data is given by number; the tax area uses the group number CN-ALL. No plan number
        // is given.
        Map<String, Object> plan = Map.of("name", "导入", "planuse", ",1,", "taxsystem", Map.of("number", "001"),
                "taxtype", Map.of("number", "001"), "taxarea", Map.of("number", "CN-ALL"), "cycle", "month", "startdate", "2024-01-01");
        ApiResult r = FormHost.importData(FormHost.open(p), List.of(plan), Map.of("importtype", "new"), logger);
        // On failure the import logger's logs become the assertion message.
        assertTrue(r.getSuccess(), String.valueOf(logger.getLogs()));
        // A plan imported with no number gets a generated one with this prefix.
        assertTrue(QueryServiceHelper.queryOne(PLAN, "number", null).getString("number").startsWith("ITP_PROVISTON_PLAN-"));
    }

    @Test
    void listFiltersTaxSystemsAndPlanUse() {
        DynamicObject jt = TestData.save(PLAN, "number", "JT", "name", "计提", "planuse", ",1,", "taxsystem", chn, "enable", "1");
        DynamicObject js = TestData.save(PLAN, "number", "JS", "name", "缴纳", "planuse", ",2,", "taxsystem", chn, "enable", "1");
        DynamicObject both = TestData.save(PLAN, "number", "JTJS", "name", "计提缴纳", "planuse", ",1,2,", "taxsystem", chn, "enable", "1");
        // A plan on the other taxation system, which the default filter hides.
        TestData.save(PLAN, "number", "XYZ", "name", "其他", "planuse", ",1,", "taxsystem", other, "enable", "1");
        ListView list = FormHost.openList(PLAN);
        // By default the list shows only plans on the taxation system with id 1, in the order they
        // were saved.
        assertEquals(List.of(jt.getPkValue(), js.getPkValue(), both.getPkValue()), pks(list), "China plans by default");

        CommonFilterColumn taxsys = (CommonFilterColumn) column(list, "taxsystem.name");
        assertEquals(List.of("中国税收制度"), taxsys.getComboItems().stream().map(i -> i.getCaption().getLocaleValue()).collect(Collectors.toList()));
        assertEquals(List.of("1"), taxsys.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));
        // The filter column offers just that one system and uses it as its default.
        assertEquals("1", taxsys.getDefaultValue());

        BeforeFilterF7SelectEvent f7 = list.filterF7("taxsystem.id", "bd_taxationsys", "id");
        // The taxation system F7 in the filter panel is limited by a number-in filter that
        // includes these three numbers.
        assertTrue(f7.getQfilters().stream().anyMatch(q -> "number".equals(q.getProperty())
                && q.getValue() instanceof java.util.Collection && ((java.util.Collection<?>) q.getValue()).containsAll(Arrays.asList("001", "AUS", "HKG"))));

        // plan use chosen in the filter panel
        list.searchList(Map.of("planuse", "1"));
        assertEquals(List.of(jt.getPkValue(), both.getPkValue()), pks(list));
        list.searchList(Map.of("planuse", List.of("1", "2")));
        assertEquals(List.of(both.getPkValue()), pks(list));
    }

    @Test
    void assignShareCopiesTheSelectedPlansIntoTheChosenSharePlans() {
        DynamicObject on = TestData.save(PLAN, "number", "JT1", "name", "计提一", "planuse", ",1,", "taxsystem", chn, "enable", "1");
        DynamicObject on2 = TestData.save(PLAN, "number", "JT3", "name", "计提三", "planuse", ",1,", "taxsystem", chn, "enable", "1");
        DynamicObject off = TestData.save(PLAN, "number", "JT2", "name", "计提二", "planuse", ",1,", "taxsystem", chn, "enable", "0");
        DynamicObject share = TestData.save("tctb_jtfa_shareplan", "number", "S1", "name", "共享一", "enable", "1");
        DynamicObject share2 = TestData.save("tctb_jtfa_shareplan", "number", "S2", "name", "共享二", "enable", "1");
        ListView list = FormHost.openList(PLAN);

        // Only a disabled plan is selected, so the action is refused and no F7 opens.
        list.selectRows(off.getPkValue());
        list.itemClick("specified_sharing");
        assertEquals(List.of("只有可用的数据才能指定共享方案，请重新选择。"), list.getMessages("tip"));
        assertTrue(list.getShownViews().isEmpty());

        list.selectRows(on.getPkValue(), on2.getPkValue());
        list.itemClick("specified_sharing");
        ListView f7 = (ListView) list.getLastShownView();
        assertEquals("tctb_jtfa_shareplan", f7.getEntityId());
        // Picking two share plans copies both selected plans, in selection order, into each share
        // plan's rule entries.
        f7.pick(share.getPkValue(), share2.getPkValue());
        assertEquals(List.of("指定共享方案成功。"), list.getMessages("success"));
        for (DynamicObject s : List.of(share, share2)) {
            assertEquals(List.of(on.getPkValue(), on2.getPkValue()), TestData.load("tctb_jtfa_shareplan", s.getPkValue())
                    .getDynamicObjectCollection("ruleentity").stream().map(r -> r.getDynamicObject("rule").getPkValue()).collect(Collectors.toList()));
        }
    }

    /**
     * Finds a common filter column by field name and throws if it is missing.
     */
    private static FilterColumn column(ListView list, String name) {
        return list.getFilterContainer().getCommonFilterColumns().stream().filter(c -> name.equals(c.getFieldName())).findFirst().orElseThrow();
    }

    private static List<Object> pks(ListView list) {
        // Primary keys in list row order, so the assertions also check ordering.
        return Arrays.stream(list.getListRows()).map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
