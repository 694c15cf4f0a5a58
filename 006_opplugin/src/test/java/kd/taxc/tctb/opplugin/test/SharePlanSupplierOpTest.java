/*
 * Tests the save operation of tax share plans and of tax supplier records. Before each test, a
 * taxpayer organisation and a VAT tax category are seeded. Private builders assemble unsaved
 * records, and each test passes them to run("save", entity, objects...). A test then checks
 * success, the saved entry count after reloading, or the exact message of the validator that
 * refuses the save.
 */
package kd.taxc.tctb.opplugin.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** Tax share plan save checks, tax supplier save checks (validators registered on the entities' save). */
class SharePlanSupplierOpTest extends OpTestBase {

    /**
     * Rebuilt before each test by seed: an org that has a taxpayer row in its tax org record.
     */
    private DynamicObject org1;
    private DynamicObject vat;

    @BeforeEach
    void seed() {
        org1 = taxpayer("T01", "税务组织一");
        vat = record("bd_taxcategory", "number", "001", "name", "增值税");
    }

    /**
     * Only an org saved this way passes the share plan's org check; a plain org() is refused with
     * "组织不可用或不存在。", as sharePlanChecksRulesAndOrgs shows.
     */
    private static DynamicObject taxpayer(String number, String name) {
        DynamicObject org = org(number, name);
        DynamicObject taxOrg = newObj("bastax_taxorg");
        // The tax org shares the org's primary key, so the two records are linked by id.
        taxOrg.set("id", org.getPkValue());
        taxOrg.set("org", org);
        DynamicObject row = taxOrg.getDynamicObjectCollection("entryentity").addNew();
        row.set("entry_istaxpayer", true);
        row.set("entry_status", "1");
        save(taxOrg);
        return org;
    }

    /**
     * Every plan gets the same tax type (vat), so whether two plans clash depends only on their
     * dates; a null end leaves the plan open-ended, and enable "0" makes it unusable.
     */
    private DynamicObject taxPlan(String number, String enable, String start, String end) {
        return record("tctb_tax_plan", "number", number, "name", number, "taxtype", vat, "taxdimension", ",1,",
                "startdate", date(start), "enddate", end == null ? null : date(end), "enable", enable);
    }

    /**
     * Returns the plan unsaved; with no orgs given, orgentity stays empty, which the empty-orgs
     * check relies on.
     */
    private static DynamicObject sharePlan(String number, DynamicObject[] rules, DynamicObject... orgs) {
        DynamicObject plan = newObj("tctb_jsfa_shareplan");
        plan.set("number", number);
        plan.set("name", number);
        plan.set("enable", "1");
        for (DynamicObject rule : rules) {
            plan.getDynamicObjectCollection("ruleentity").addNew().set("rule", rule);
        }
        for (DynamicObject org : orgs) {
            plan.getDynamicObjectCollection("orgentity").addNew().set("org", org);
        }
        return plan;
    }

    @Test
    void sharePlanSaveSavesAndRefusesSameTaxPlanDimensionForSameOrg() {
        // JS001 covers 2024 and JS002 runs from 2024-06-01 with no end, so they overlap from June
        // to December 2024 for the same org.
        DynamicObject js1 = taxPlan("JS001", "1", "2024-01-01", "2024-12-31");
        OperationResult ok = run("save", "tctb_jsfa_shareplan", sharePlan("SP01", new DynamicObject[]{js1}, org1));
        assertTrue(ok.isSuccess(), ok.getMessage());
        assertEquals(1, load("tctb_jsfa_shareplan", ok.getSuccessPkIds().get(0)).getDynamicObjectCollection("orgentity").size());

        DynamicObject js2 = taxPlan("JS002", "1", "2024-06-01", null);
        OperationResult dup = run("save", "tctb_jsfa_shareplan", sharePlan("SP02", new DynamicObject[]{js2}, org1));
        assertFalse(dup.isSuccess());
        assertEquals("计税方案“JS002”共享失败，税务组织“税务组织一”已存在相同维度（税种相同，有效期存在交集）的计税方案“JS001”，请前往共享方案“SP01”检查。",
                dup.getMessage());
    }

    @Test
    void sharePlanChecksRulesAndOrgs() {
        DynamicObject js1 = taxPlan("JS001", "1", "2024-01-01", "2024-12-31");
        // Each call below has exactly one fault, so each expected message belongs to one check:
        // here no orgs are given.
        assertEquals("共享组织不能为空。", run("save", "tctb_jsfa_shareplan", sharePlan("SP01", new DynamicObject[]{js1})).getMessage());
        DynamicObject plainOrg = org("T09", "非纳税组织");
        assertEquals("组织不可用或不存在。",
                run("save", "tctb_jsfa_shareplan", sharePlan("SP01", new DynamicObject[]{js1}, plainOrg)).getMessage());
        // Disabled (enable "0"), so the plan list holds a plan that is not usable.
        DynamicObject off = taxPlan("JS009", "0", "2024-01-01", null);
        assertEquals("不存在可用的计税方案:JS009",
                run("save", "tctb_jsfa_shareplan", sharePlan("SP01", new DynamicObject[]{js1, off}, org1)).getMessage());
        // JS001 and JS002 overlap within one plan, so this is refused before any other plan is
        // compared.
        DynamicObject js2 = taxPlan("JS002", "1", "2024-06-01", null);
        assertEquals("“共享方案范围”中不能存在相同税种且有效期存在交集的计税方案，请修改。",
                run("save", "tctb_jsfa_shareplan", sharePlan("SP01", new DynamicObject[]{js1, js2}, org1)).getMessage());
    }

    @Test
    void newSharePlansOfOneSaveAreCheckedAgainstEachOther() {
        // JS001 ends 2024-12-31 and JS002 starts 2025-01-01; with no common day, both plans save
        // in one call.
        DynamicObject js1 = taxPlan("JS001", "1", "2024-01-01", "2024-12-31");
        DynamicObject js2 = taxPlan("JS002", "1", "2025-01-01", null);
        OperationResult ok = run("save", "tctb_jsfa_shareplan",
                sharePlan("SP01", new DynamicObject[]{js1}, org1), sharePlan("SP02", new DynamicObject[]{js2}, org1));
        assertTrue(ok.isSuccess(), ok.getMessage());
        assertEquals(2, ok.getSuccessPkIds().size());

        DynamicObject org2 = taxpayer("T02", "税务组织二");
        // Both plans are open-ended, from 2024-06-01 and 2024-01-01, so they overlap. Neither
        // existed before this call, yet the message names JS004 in SP04, so plans of one save are
        // compared with each other.
        DynamicObject js3 = taxPlan("JS003", "1", "2024-06-01", null);
        DynamicObject js4 = taxPlan("JS004", "1", "2024-01-01", null);
        OperationResult dup = run("save", "tctb_jsfa_shareplan",
                sharePlan("SP03", new DynamicObject[]{js3}, org2), sharePlan("SP04", new DynamicObject[]{js4}, org2));
        assertFalse(dup.isSuccess());
        assertTrue(dup.getMessage().contains("税务组织“税务组织二”已存在相同维度（税种相同，有效期存在交集）的计税方案“JS004”，请前往共享方案“SP04”检查。"),
                dup.getMessage());
    }

    /**
     * enable "0" gives the disabled message and status "A" the unaudited message; "1" and "C" pass
     * both checks.
     */
    private static DynamicObject supplier(String number, String name, String enable, String status) {
        return record("bd_supplier", "number", number, "name", name, "enable", enable, "status", status);
    }

    /**
     * Each row takes four values in turn: treaty, article, start date text, and end date text or
     * null. For example, eight values make two rows, and a count that is not a multiple of four
     * fails with an index error.
     */
    private static DynamicObject treatyBill(DynamicObject supplier, Object... rows) {
        DynamicObject bill = newObj("tctb_tax_supplier");
        bill.set("supplier", supplier);
        for (int i = 0; i < rows.length; i += 4) {
            DynamicObject row = bill.getDynamicObjectCollection("entry_treaty").addNew();
            row.set("treatyname", rows[i]);
            row.set("treatyagreement", rows[i + 1]);
            row.set("startdate", date((String) rows[i + 2]));
            // A null end leaves the treaty period open.
            row.set("enddate", rows[i + 3] == null ? null : date((String) rows[i + 3]));
        }
        return bill;
    }

    @Test
    void taxSupplierSaveSavesAndRefusesSecondRecordForSupplier() {
        DynamicObject treaty = record("bos_assistantdata_detail", "number", "XD01", "value", "中新协定");
        DynamicObject article = record("bos_assistantdata_detail", "number", "TK01", "value", "股息条款");
        DynamicObject sup = supplier("S001", "供应商一", "1", "C");
        OperationResult ok = run("save", "tctb_tax_supplier", treatyBill(sup, treaty, article, "2024-01-01", "2024-12-31"));
        assertTrue(ok.isSuccess(), ok.getMessage());
        assertEquals(1, load("tctb_tax_supplier", ok.getSuccessPkIds().get(0)).getDynamicObjectCollection("entry_treaty").size());

        // The dates (from 2025) do not overlap the first record's 2024 period, so the refusal
        // comes from the supplier already having a record.
        OperationResult dup = run("save", "tctb_tax_supplier", treatyBill(sup, treaty, article, "2025-01-01", null));
        assertEquals("操作失败，已存在供应商一的基础资料信息，请勿重复维护", dup.getMessage());
    }

    @Test
    void sameSupplierTwiceInOneSaveIsRefused() {
        DynamicObject sup = supplier("S001", "供应商一", "1", "C");
        // Two bills with no treaty rows, both for the same supplier, in one call.
        OperationResult dup = run("save", "tctb_tax_supplier", treatyBill(sup), treatyBill(sup));
        assertFalse(dup.isSuccess());
        assertTrue(dup.getMessage().contains("操作失败，已存在供应商一的基础资料信息，请勿重复维护"), dup.getMessage());
    }

    @Test
    void taxSupplierChecksSupplierStateAndTreatyPeriods() {
        DynamicObject treaty = record("bos_assistantdata_detail", "number", "XD01", "value", "中新协定");
        DynamicObject article = record("bos_assistantdata_detail", "number", "TK01", "value", "股息条款");
        assertEquals("供应商二已被禁用，无法保存，若想重新启用，请前往系统服务云基础资料中设置",
                run("save", "tctb_tax_supplier", treatyBill(supplier("S002", "供应商二", "0", "C"))).getMessage());
        assertEquals("供应商“供应商三”未审核，单据无法保存。请前往“基础服务云>基础数据>主数据>供应商”完成该供应商的信息审核。",
                run("save", "tctb_tax_supplier", treatyBill(supplier("S003", "供应商三", "1", "A"))).getMessage());
        // Same treaty and article: the 2024 row and the row from 2024-07-01 share July to December
        // 2024.
        DynamicObject overlap = treatyBill(supplier("S004", "供应商四", "1", "C"),
                treaty, article, "2024-01-01", "2024-12-31", treaty, article, "2024-07-01", null);
        assertEquals("该有效期内，已存在适用的税收协议。协议名称：中新协定，协议条款：股息条款",
                run("save", "tctb_tax_supplier", overlap).getMessage());
        DynamicObject otherArticle = record("bos_assistantdata_detail", "number", "TK02", "value", "利息条款");
        // Same treaty and the same open period but a different article, so this is saved; the
        // overlap check applies only to rows with the same treaty and article.
        assertTrue(run("save", "tctb_tax_supplier", treatyBill(supplier("S005", "供应商五", "1", "C"),
                treaty, article, "2024-01-01", null, treaty, otherArticle, "2024-01-01", null)).isSuccess());
    }
}
