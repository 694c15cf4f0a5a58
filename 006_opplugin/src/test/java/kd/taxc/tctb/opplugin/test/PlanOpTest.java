/*
 * Exercises provision plans (itp_proviston_plan) and tax plans (tctb_tax_plan) through save,
 * enable and import. Seeding creates one tax system for a country, VAT and corporate income tax
 * categories, an enabled tax area linking that country to an area group, and the voucher entity
 * object. Builder methods make plans that pass every field rule. Each test then changes one field
 * or adds an overlapping plan, and asserts the exact refusal message or the stored result. The
 * overlap checks compare a plan against the stored plans and also against the other plans of one
 * call, each with its own message.
 */
package kd.taxc.tctb.opplugin.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.FormHost;

/** Provision plan save and import, provision plan enable, tax plan save, tax plan enable. */
class PlanOpTest extends OpTestBase {

    /**
     * Overlap messages that save and enable both return when a plan with the same dimensions is
     * already in force.
     */
    private static final String PROVISION_DUP = "当前有效期内，已存在相同维度的可用数据（方案用途、税收制度、税种、税收辖区、计税周期、分维度计税、计税维度、业务维度、账簿类型都相同）。";
    private static final String TAX_PLAN_DUP = "当前有效期内，已存在相同维度的可用数据（税种、计税维度、业务维度都相同）。";

    private DynamicObject chn;
    private DynamicObject vat;
    private DynamicObject cit;
    private DynamicObject area;
    private DynamicObject voucher;

    @BeforeEach
    void seed() {
        DynamicObject china = record("bd_country", "number", "CN", "name", "中国");
        chn = record("bd_taxationsys", "number", "001", "name", "中国税收制度", "countryid", china);
        vat = record("bd_taxcategory", "number", "001", "name", "增值税");
        cit = record("bd_taxcategory", "number", "003", "name", "企业所得税");
        area = record("bastax_taxareagroup", "number", "CN-ALL", "name", "全国");
        // This enabled tax area links the area group to the country of chn. A group without such a
        // link is refused for that tax system.
        record("bastax_taxarea", "number", "CN-ALL", "name", "全国", "country", china, "group", area, "enable", "1");
        voucher = record("bos_entityobject", "number", "gl_voucher", "name", "凭证");
    }

    /**
     * Builds an enabled, non-preset plan with a start date and no end date, so it stays in force
     * from the start onward. planuse is passed in the comma-wrapped form, for example ",1,".
     */
    private DynamicObject provisionPlan(String number, String planuse, DynamicObject taxtype, String start) {
        DynamicObject plan = newObj("itp_proviston_plan");
        plan.set("number", number);
        plan.set("name", number);
        plan.set("planuse", planuse);
        plan.set("taxsystem", chn);
        plan.set("taxtype", taxtype);
        plan.set("taxarea", area);
        plan.set("startdate", date(start));
        plan.set("enable", "1");
        plan.set("systemset", "0");
        // Each plan gets one business dimension row pointing at the voucher entity object.
        plan.getDynamicObjectCollection("businessdimension").addNew().set("fbasedataid", voucher);
        return plan;
    }

    @Test
    void provisionPlanSaveSavesAndRefusesSameDimensionsInForce() {
        OperationResult ok = run("save", "itp_proviston_plan", provisionPlan("JT001", ",1,", vat, "2024-01-01"));
        assertTrue(ok.isSuccess(), ok.getMessage());
        assertEquals("JT001", load("itp_proviston_plan", ok.getSuccessPkIds().get(0)).getString("number"));

        // JT001 has no end date, so a plan with the same dimensions starting 2025-01-01 is still
        // inside its period.
        OperationResult dup = run("save", "itp_proviston_plan", provisionPlan("JT002", ",1,", vat, "2025-01-01"));
        assertFalse(dup.isSuccess());
        assertEquals(PROVISION_DUP, dup.getMessage());
    }

    @Test
    void provisionPlanFieldRules() {
        // Under plan use ",2," corporate income tax is refused for this tax system, while VAT is
        // accepted in later cases.
        assertEquals("方案用途纳税申报下税收制度中国税收制度下不存在可用的税种：企业所得税",
                run("save", "itp_proviston_plan", provisionPlan("JS001", ",2,", cit, "2024-01-01")).getMessage());
        assertEquals("有效期起需为月初1号。",
                run("save", "itp_proviston_plan", provisionPlan("JT003", ",1,", vat, "2024-01-02")).getMessage());
        DynamicObject wrongArea = provisionPlan("JT004", ",1,", vat, "2024-01-01");
        // The new area group has no tax area tying it to the country of chn.
        wrongArea.set("taxarea", record("bastax_taxareagroup", "number", "US", "name", "美国"));
        assertEquals("税收制度中国税收制度下不存在可用的税收辖区：美国", run("save", "itp_proviston_plan", wrongArea).getMessage());
        // Neither plan is stored yet; JT005 is open-ended, so JT006 from 2024-06-01 overlaps it
        // within the same call.
        OperationResult batch = run("save", "itp_proviston_plan",
                provisionPlan("JT005", ",1,", vat, "2024-01-01"), provisionPlan("JT006", ",1,", vat, "2024-06-01"));
        assertTrue(batch.getMessage().startsWith("当前有效期内，存在相同维度的待保存数据"), batch.getMessage());

        DynamicObject abroad = provisionPlan("JS002", ",2,", vat, "2024-01-01");
        // The second tax system shares chn's country, yet plan use ",2," still refuses it.
        abroad.set("taxsystem", record("bd_taxationsys", "number", "AUS", "name", "澳大利亚税收制度", "countryid", chn.get("countryid")));
        assertEquals("方案用途纳税申报下不存在可用的税收制度：澳大利亚税收制度", run("save", "itp_proviston_plan", abroad).getMessage());
        DynamicObject withCycle = provisionPlan("JS003", ",2,", record("bd_taxcategory", "number", "007", "name", "土地增值税"), "2024-01-01");
        withCycle.set("cycle", "month");
        assertEquals("方案用途纳税申报下税种土地增值税下不允许录入计税周期", run("save", "itp_proviston_plan", withCycle).getMessage());
        DynamicObject byDimension = provisionPlan("JT007", ",1,", cit, "2024-01-01");
        byDimension.set("isdimprovision", true);
        assertEquals("方案用途税金计提下税种企业所得税下分维度计税录入值不正确", run("save", "itp_proviston_plan", byDimension).getMessage());
        DynamicObject midMonthEnd = provisionPlan("JT008", ",1,", vat, "2024-01-01");
        // 2024-05-30 is one day before the end of May, so the month-end rule refuses it. The next
        // case uses the valid 2024-05-31 but moves the start to 2024-06-01, after the end.
        midMonthEnd.set("enddate", date("2024-05-30"));
        assertEquals("有效期止需为月末最后1天。", run("save", "itp_proviston_plan", midMonthEnd).getMessage());
        midMonthEnd.set("startdate", date("2024-06-01"));
        midMonthEnd.set("enddate", date("2024-05-31"));
        assertEquals("有效期起不能大于有效期止。", run("save", "itp_proviston_plan", midMonthEnd).getMessage());
    }

    @Test
    void importOverrideRefusesSystemPreset() {
        // A plan with systemset "1" is saved directly, skipping the save operation's rules.
        DynamicObject preset = provisionPlan("JT001", ",1,", vat, "2024-01-01");
        preset.set("systemset", "1");
        save(preset);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_importstart");
        p.setCustomParam("BillFormId", "itp_proviston_plan");
        ImportLogger logger = new ImportLogger();
        // Imports one row in override mode that matches JT001 by number and tries to rename it.
        FormHost.importData(FormHost.open(p), List.of(Map.of("number", "JT001", "name", "改名")), Map.of("importtype", "override"), logger);
        assertTrue(logger.getLogs().get(1).get(0).getMessage().contains("系统预设的数据不允许修改"), String.valueOf(logger.getLogs()));
        // The name stays "JT001" because the builder sets the name to the number and the import
        // was refused.
        assertEquals("JT001", load("itp_proviston_plan", preset.getPkValue()).getString("name"));
    }

    @Test
    void provisionPlanEnableChecksEnabledPlans() {
        save(provisionPlan("JT001", ",1,", vat, "2024-01-01"));
        // Saved directly with enable "0" and the same dimensions and start as the enabled JT001.
        DynamicObject disabled = provisionPlan("JT002", ",1,", vat, "2024-01-01");
        disabled.set("enable", "0");
        save(disabled);
        OperationResult refused = run("enable", "itp_proviston_plan", load("itp_proviston_plan", disabled.getPkValue()));
        assertEquals(PROVISION_DUP, refused.getMessage());
        // The refused enable leaves the stored flag at "0".
        assertEquals("0", load("itp_proviston_plan", disabled.getPkValue()).getString("enable"));

        // Only the tax category differs from JT001, so its dimensions are distinct and enabling
        // succeeds.
        DynamicObject citPlan = provisionPlan("JT003", ",1,", cit, "2024-01-01");
        citPlan.set("enable", "0");
        save(citPlan);
        assertTrue(run("enable", "itp_proviston_plan", load("itp_proviston_plan", citPlan.getPkValue())).isSuccess());
        assertEquals("1", load("itp_proviston_plan", citPlan.getPkValue()).getString("enable"));
    }

    /**
     * A null end yields an open-ended plan. Every plan uses VAT and tax dimension ",1," unless
     * changed afterwards.
     */
    private DynamicObject taxPlan(String number, String enable, String start, String end) {
        DynamicObject plan = newObj("tctb_tax_plan");
        plan.set("number", number);
        plan.set("name", number);
        plan.set("taxtype", vat);
        plan.set("taxdimension", ",1,");
        plan.set("startdate", date(start));
        plan.set("enddate", end == null ? null : date(end));
        plan.set("enable", enable);
        return plan;
    }

    @Test
    void taxPlanSaveSavesAndRefusesOverlap() {
        OperationResult ok = run("save", "tctb_tax_plan", taxPlan("JS001", "1", "2024-01-01", "2024-12-31"));
        assertTrue(ok.isSuccess(), ok.getMessage());
        // JS001 ends 2024-12-31 and JS002 starts 2025-01-01, so they do not overlap.
        assertTrue(run("save", "tctb_tax_plan", taxPlan("JS002", "1", "2025-01-01", null)).isSuccess());
        // June 2024 lies inside JS001's year, so JS003 is refused.
        OperationResult dup = run("save", "tctb_tax_plan", taxPlan("JS003", "1", "2024-06-01", "2024-06-30"));
        assertFalse(dup.isSuccess());
        assertEquals(TAX_PLAN_DUP, dup.getMessage());
    }

    @Test
    void taxPlanDateRulesAndBatch() {
        assertEquals("有效期起只能选择月初1号。", run("save", "tctb_tax_plan", taxPlan("JS001", "1", "2024-01-05", null)).getMessage());
        // 2024 is a leap year, so February ends on the 29th and 2024-02-28 fails the month-end
        // rule.
        assertEquals("有效期止只能选择月末最后1天。", run("save", "tctb_tax_plan", taxPlan("JS001", "1", "2024-01-01", "2024-02-28")).getMessage());
        assertEquals("有效期止不能小于有效期起。", run("save", "tctb_tax_plan", taxPlan("JS001", "1", "2024-03-01", "2024-02-29")).getMessage());
        // Two open-ended plans with the same dimensions from the same day clash within one call;
        // only the first message line is compared.
        OperationResult batch = run("save", "tctb_tax_plan", taxPlan("JS001", "1", "2024-01-01", null), taxPlan("JS002", "1", "2024-01-01", null));
        assertEquals("当前有效期内，已存在相同维度的待保存数据（税种、计税维度、业务维度都相同）。", batch.getMessage().split("\n")[0]);
    }

    @Test
    void taxPlanEnableRefusesOverlapWithEnabledPlan() {
        save(taxPlan("JS001", "1", "2024-01-01", null));
        // Saved with enable "0" even though its period overlaps the enabled, open-ended JS001.
        DynamicObject off = save(taxPlan("JS002", "0", "2025-01-01", null));
        OperationResult refused = run("enable", "tctb_tax_plan", load("tctb_tax_plan", off.getPkValue()));
        assertEquals(TAX_PLAN_DUP, refused.getMessage());

        DynamicObject business = save(taxPlan("JS003", "0", "2025-01-01", null));
        // Saving again with tax dimension ",2," makes this plan differ from JS001, so its enable
        // succeeds.
        business.set("taxdimension", ",2,");
        save(business);
        assertTrue(run("enable", "tctb_tax_plan", load("tctb_tax_plan", business.getPkValue())).isSuccess());
        assertEquals("1", load("tctb_tax_plan", business.getPkValue()).getString("enable"));
        // JS004 and JS005 are both disabled and overlap each other in June 2020, before any
        // enabled plan starts. Enabling them together is refused with the pending-enable message.
        OperationResult both = run("enable", "tctb_tax_plan", save(taxPlan("JS004", "0", "2020-01-01", "2020-12-31")),
                save(taxPlan("JS005", "0", "2020-06-01", "2020-06-30")));
        assertEquals("当前有效期内，存在相同维度的待启用数据（税种、计税维度、业务维度都相同）。", both.getMessage().split("\n")[0]);
    }
}
