/*
 * Exercises saving org-group summary schemes (tctb_org_group_latest) and auditing their change
 * bills (tctb_xorg_group) through the platform operations. Each test first seeds three VAT
 * general-taxpayer orgs. It builds a valid one-year VAT scheme with scheme(), changes one or two
 * fields, and asserts the exact refusal message or a successful save. The change tests save a
 * scheme, copy it into a change bill with changeBill(), then mark rows as deleted or add rows with
 * addRow(). They audit the change bill and reload the latest scheme to see what was written back.
 */
package kd.taxc.tctb.opplugin.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;

/** Org-group save, org-group change audit. */
class OrgGroupOpTest extends OpTestBase {

    /**
     * The three orgs seeded for every test: hq heads each scheme, while branch and other are
     * placed in schemes to test overlap.
     */
    private DynamicObject hq;
    private DynamicObject branch;
    private DynamicObject other;

    @BeforeEach
    void seed() {
        hq = org("HQ01", "总部");
        branch = org("BR01", "分部一");
        other = org("BR02", "分部二");
        for (DynamicObject org : new DynamicObject[]{hq, branch, other}) {
            // Each org gets a tax main record with a zzs/ybnsr category row, which lets these orgs
            // pass the VAT general-taxpayer rule. An org created later without such a record is
            // refused.
            DynamicObject main = newObj("tctb_tax_main");
            main.set("orgid", org);
            DynamicObject row = main.getDynamicObjectCollection("categoryentryentity").addNew();
            row.set("taxtype", "zzs");
            row.set("taxpayertype", "ybnsr");
            save(main);
        }
    }

    /** A VAT scheme as a person fills it: head office and one branch, the year 2024. */
    private DynamicObject scheme(String number, String name, DynamicObject... orgs) {
        DynamicObject bill = newObj("tctb_org_group_latest");
        bill.set("number", number);
        bill.set("name", name);
        bill.set("taxtype", "zzs");
        bill.set("summaryorgtype", "1");
        bill.set("summaryway", "2");
        // The dates are a month start and a month end, so the default scheme passes both date
        // rules. Each date test moves exactly one of them.
        bill.set("effectdate", date("2024-01-01"));
        bill.set("invaliddate", date("2024-12-31"));
        bill.set("billstatus", "A");
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("orgrow");
        // The first org becomes the level 1 row with declaration "2", and every later org becomes
        // a level 2 row with declaration "3". With no orgs the scheme has no rows, which
        // requiredFieldsAndDateRules uses.
        for (int i = 0; i < orgs.length; i++) {
            DynamicObject row = rows.addNew();
            row.set("orgid", orgs[i]);
            row.set("orgcode", orgs[i].getString("number"));
            row.set("orgname", orgs[i].getString("name"));
            row.set("level", i == 0 ? 1 : 2);
            row.set("declaration", i == 0 ? "2" : "3");
        }
        return bill;
    }

    @Test
    void orgGroupSaveSavesGoodSchemeAndRefusesDuplicateNumber() {
        OperationResult ok = run("save", "tctb_org_group_latest", scheme("HZ001", "增值税汇总", hq, branch));
        // A failed save shows its message in the assertion output.
        assertTrue(ok.isSuccess(), ok.getMessage());
        DynamicObject saved = load("tctb_org_group_latest", ok.getSuccessPkIds().get(0));
        assertEquals(2, saved.getDynamicObjectCollection("orgrow").size());

        // The second and third schemes hold only other, which is in no saved scheme, so nothing
        // about their orgs clashes with HZ001. First only the number clashes, then only the name.
        OperationResult dup = run("save", "tctb_org_group_latest", scheme("HZ001", "另一方案", other));
        assertFalse(dup.isSuccess());
        assertEquals("方案编码不能重复", dup.getMessage());
        assertEquals("方案名称不能重复", run("save", "tctb_org_group_latest", scheme("HZ002", "增值税汇总", other)).getMessage());
    }

    @Test
    void sameNewSchemeTwiceInOneSaveIsRefused() {
        // Both bills are new and unsaved, so the duplicate number must be caught among the bills
        // of one call, not against the store. contains is used because a batch message may hold
        // more than one line.
        OperationResult dup = run("save", "tctb_org_group_latest", scheme("HZ001", "增值税汇总", hq, branch),
                scheme("HZ001", "增值税汇总", hq, branch));
        assertFalse(dup.isSuccess());
        assertTrue(dup.getMessage().contains("方案编码不能重复"), dup.getMessage());
    }

    @Test
    void orgAlreadyInAnotherSchemeForOverlappingDatesIsRefused() {
        assertTrue(run("save", "tctb_org_group_latest", scheme("HZ001", "增值税汇总", hq, branch)).isSuccess());
        // branch is in HZ001 for 2024-01-01 to 2024-12-31, and HZ002 covers the same dates. The
        // refusal names the period, the org name and the scheme that already holds it.
        OperationResult res = run("save", "tctb_org_group_latest", scheme("HZ002", "增值税汇总二", other, branch));
        assertFalse(res.isSuccess());
        assertEquals("当前汇总方案有效期2024-01-01至2024-12-31内，组织（分部一）在方案（HZ001）中已被配置，请勿重复配置", res.getMessage());
    }

    @Test
    void requiredFieldsAndDateRules() {
        // Setting the number to an empty string triggers the missing-number message.
        DynamicObject noNumber = scheme("", "方案", hq);
        assertEquals("请输入方案编码", run("save", "tctb_org_group_latest", noNumber).getMessage());
        DynamicObject midMonth = scheme("HZ003", "方案", hq);
        midMonth.set("effectdate", date("2024-01-15"));
        assertEquals("有效时间起只能为月初1号，请重新选择。", run("save", "tctb_org_group_latest", midMonth).getMessage());
        // No orgs are passed, so orgrow is empty.
        DynamicObject noRows = scheme("HZ004", "方案");
        assertEquals("请先添加汇总组织。", run("save", "tctb_org_group_latest", noRows).getMessage());
        assertEquals("请输入方案名称", run("save", "tctb_org_group_latest", scheme("HZ010", "", hq)).getMessage());
        assertEquals("请输入有效期起", refusal("effectdate", null));
        assertEquals("请输入汇总企业类型", refusal("summaryorgtype", ""));
        assertEquals("请输入汇总方式", refusal("summaryway", ""));
        // With summaryway "1", a prelevy rate is also required. prelevyRateNeedsFixedRatioInRange
        // shows the full valid combination.
        assertEquals("请输入预征率计算", refusal("summaryway", "1"));
        // 2024-12-30 is one day short of the month end, so the end date rule refuses it.
        assertEquals("有效时间止只能为月末最后一天，请重新选择。", refusal("invaliddate", date("2024-12-30")));
        // Moving the start to 2025-01-01 puts it after the 2024-12-31 end. Both dates still pass
        // their month-start and month-end rules, so only the order rule fails.
        assertEquals("有效期起不能晚于有效期止", refusal("effectdate", date("2025-01-01")));
    }

    /** The message of saving a one-org scheme with one field changed. */
    private String refusal(String key, Object value) {
        // Always starts from a valid one-org scheme, so the returned message comes from the one
        // changed field.
        DynamicObject bill = scheme("HZ011", "方案", hq);
        bill.set(key, value);
        return run("save", "tctb_org_group_latest", bill).getMessage();
    }

    @Test
    void vatHeadAndBranchAllocationRules() {
        DynamicObject bill = scheme("HZ012", "方案", hq, branch);
        // Summary org type "5" makes the three allocation fields required, and all three are still
        // empty here.
        bill.set("summaryorgtype", "5");
        assertEquals("分配销售收入范围、应补退税额划分方式、总分机构税额分配方式字段不能为空。", run("save", "tctb_org_group_latest", bill).getMessage());
        bill.set("fpxssrfw", "1");
        bill.set("ybtsehffs", "1");
        bill.set("zfjgsefpfs", "2");
        // Only one allocation row exists, so its general-goods ratio alone must total 1. A ratio
        // of 0.5 is refused, and BigDecimal.ONE passes.
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("org", hq);
        row.set("ybxmhwbl", new BigDecimal("0.5"));
        assertEquals("一般项目货物及劳务分配比例合计需等于1。", run("save", "tctb_org_group_latest", bill).getMessage());
        row.set("ybxmhwbl", BigDecimal.ONE);
        assertTrue(run("save", "tctb_org_group_latest", bill).isSuccess());
    }

    @Test
    void prelevyRateNeedsFixedRatioInRange() {
        DynamicObject bill = scheme("HZ005", "方案", hq);
        bill.set("summaryway", "1");
        bill.set("prelevyrate", "1");
        // 1.5 lies outside the range (0,1] given in the message, and 0.5 lies inside it.
        bill.set("fixedratio", new BigDecimal("1.5"));
        assertEquals("\"固定比例值\",超出数值范围(0,1]", run("save", "tctb_org_group_latest", bill).getMessage());
        bill.set("fixedratio", new BigDecimal("0.5"));
        assertTrue(run("save", "tctb_org_group_latest", bill).isSuccess());
    }

    @Test
    void vatOrgsMustBeGeneralTaxpayersAndAtMostThreeLevels() {
        // BR03 is created after seeding and has no tax main record, so it is not a general
        // taxpayer for the VAT rule.
        DynamicObject small = org("BR03", "小规模");
        assertEquals("【汇总组织】总机构及其分支机构需为增值税一般纳税人，请重新选择。",
                run("save", "tctb_org_group_latest", scheme("HZ006", "方案", hq, small)).getMessage());
        DynamicObject deep = scheme("HZ007", "方案", hq, branch);
        // Raising the second row to level 4 breaks the three-level limit even though the scheme
        // has only two rows.
        deep.getDynamicObjectCollection("orgrow").get(1).set("level", 4);
        assertEquals("增值税汇总关系最多允许建立三级，请调整后再保存。", run("save", "tctb_org_group_latest", deep).getMessage());
    }

    @Test
    void incomeTaxSchemeRules() {
        DynamicObject bill = scheme("HZ008", "所得税汇总", hq, branch);
        bill.set("taxtype", "qysds");
        bill.getDynamicObjectCollection("orgrow").get(0).set("kdqjyqylx", "210");
        bill.getDynamicObjectCollection("orgrow").get(1).set("kdqjyqylx", "311");
        // This replaces the value set on the line above, so the branch row is saved as "312",
        // which draws the refusal. Resetting it to "311" afterwards lets the same bill save.
        bill.getDynamicObjectCollection("orgrow").get(1).set("kdqjyqylx", "312");
        assertEquals("当被汇总组织均为不就地预缴分支机构时，汇总组织不得设置为适用跨地区经营管理办法的总机构。",
                run("save", "tctb_org_group_latest", bill).getMessage());
        bill.getDynamicObjectCollection("orgrow").get(1).set("kdqjyqylx", "311");
        assertTrue(run("save", "tctb_org_group_latest", bill).isSuccess());

        // A fresh BR03 is created here because the store was reset. For the income tax type the
        // VAT taxpayer record it lacks is not needed.
        DynamicObject headAsBranch = scheme("HZ009", "所得税汇总二", other, org("BR03", "分部三"));
        headAsBranch.set("taxtype", "qysds");
        // Giving the first (head) row the same cross-region type as the branch row draws the
        // head-as-branch refusal.
        headAsBranch.getDynamicObjectCollection("orgrow").get(0).set("kdqjyqylx", "311");
        headAsBranch.getDynamicObjectCollection("orgrow").get(1).set("kdqjyqylx", "311");
        assertEquals("汇总申报组织的“跨地区经营企业类型”不得配置为分支机构，请先调整分支机构的“分摊标识”，再修改汇总申报组织的“跨地区经营企业类型”为总机构。",
                run("save", "tctb_org_group_latest", headAsBranch).getMessage());
        // The tax org record marks other with istaxpayer "0". Once the head row type is restored
        // to "210", the non-taxpayer check is the one that fails.
        record("bastax_taxorg", "org", other, "istaxpayer", "0");
        headAsBranch.getDynamicObjectCollection("orgrow").get(0).set("kdqjyqylx", "210");
        assertEquals("汇总组织为非纳税主体，保存失败。", run("save", "tctb_org_group_latest", headAsBranch).getMessage());
    }

    @Test
    void residentIncomeTaxAssessedOrgIsRefused() {
        DynamicObject chn = record("bd_taxationsys", "id", 1L, "number", "CHN");
        DynamicObject org = org("BR09", "核定户");
        // The org is placed in an org structure under view schema "40" with long number "BR09".
        record("bos_org_structure", "view", record("bos_org_viewschema", "number", "40"), "org", org, "longnumber", "BR09");
        DynamicObject taxOrg = newObj("bastax_taxorg");
        // The tax org record shares the org's primary key.
        taxOrg.set("id", org.getPkValue());
        taxOrg.set("org", org);
        DynamicObject row = taxOrg.getDynamicObjectCollection("entryentity").addNew();
        row.set("entry_taxationsys", chn);
        row.set("entry_status", "1");
        // The tax main is stored once through record and saved again after the qysds category row
        // is added. That row holds resident type jmqy and levy type hdzs, which makes the one-org
        // income tax scheme refused.
        DynamicObject main = record("tctb_tax_main", "orgid", org, "taxorg", save(taxOrg), "taxationsys", chn, "billstatus", "C");
        DynamicObject card = main.getDynamicObjectCollection("categoryentryentity").addNew();
        card.set("taxtype", "qysds");
        card.set("residenttype", "jmqy");
        card.set("levytype", "hdzs");
        save(main);
        DynamicObject bill = scheme("HZ013", "所得税汇总", org);
        bill.set("taxtype", "qysds");
        assertEquals("核定户为居民企业核定征收，不允许设置汇总方案。", run("save", "tctb_org_group_latest", bill).getMessage());
    }

    /** The change bill of a saved scheme, as the change form fills it and submits it: every row copied from its source row. */
    private DynamicObject changeBill(DynamicObject latest) {
        DynamicObject x = newObj("tctb_xorg_group");
        for (String key : new String[]{"number", "name", "taxtype", "summaryorgtype", "summaryway", "effectdate", "invaliddate"}) {
            x.set(key, latest.get(key));
        }
        // sourcebillid links the change bill to the scheme its audit writes back into.
        x.set("sourcebillid", latest.getPkValue());
        x.set("billstatus", "B");
        x.set("changereason", "新增分支机构");
        for (DynamicObject src : latest.getDynamicObjectCollection("orgrow")) {
            DynamicObject row = x.getDynamicObjectCollection("orgrow").addNew();
            for (String key : new String[]{"orgid", "orgcode", "orgname", "level", "declaration"}) {
                row.set(key, src.get(key));
            }
            // entrysrcid keeps the source row key, so audit updates that row in place.
            // changeAuditWritesChangeBackToLatestScheme checks the head row keeps its key.
            row.set("entrysrcid", src.getPkValue());
            row.set("entrychangetype", "unchange");
        }
        return x;
    }

    /**
     * An added row has no entrysrcid, and every added org becomes a level 2 row with declaration
     * "3".
     */
    private static void addRow(DynamicObject x, DynamicObject org) {
        DynamicObject row = x.getDynamicObjectCollection("orgrow").addNew();
        row.set("orgid", org);
        row.set("orgcode", org.getString("number"));
        row.set("orgname", org.getString("name"));
        row.set("level", 2);
        row.set("declaration", "3");
        row.set("entrychangetype", "add");
    }

    @Test
    void changeAuditWritesChangeBackToLatestScheme() {
        OperationResult saved = run("save", "tctb_org_group_latest", scheme("HZ001", "增值税汇总", hq, branch));
        DynamicObject latest = load("tctb_org_group_latest", saved.getSuccessPkIds().get(0));
        DynamicObject x = changeBill(latest);
        // Rows are hq (unchanged) and branch, now marked delete; other is appended as add. 2 rows
        // minus 1 deleted plus 1 added leaves 2 after audit.
        x.getDynamicObjectCollection("orgrow").get(1).set("entrychangetype", "delete");
        addRow(x, other);
        assertTrue(run("save", "tctb_xorg_group", x).isSuccess());

        // The change bill is reloaded before auditing, so the audit sees the stored bill with its
        // row keys.
        OperationResult audit = run("audit", "tctb_xorg_group", load("tctb_xorg_group", x.getPkValue()));
        assertTrue(audit.isSuccess(), audit.getMessage());
        DynamicObject after = load("tctb_org_group_latest", latest.getPkValue());
        DynamicObjectCollection rows = after.getDynamicObjectCollection("orgrow");
        assertEquals(2, rows.size());
        assertEquals("HQ01", rows.get(0).getString("orgcode"));
        assertEquals(latest.getDynamicObjectCollection("orgrow").get(0).getPkValue(), rows.get(0).getPkValue());
        assertEquals("BR02", rows.get(1).getString("orgcode"));
        // After a successful audit the change bill's status is "C".
        assertEquals("C", load("tctb_xorg_group", x.getPkValue()).getString("billstatus"));
    }

    @Test
    void changeAuditRefusesOrgAlreadyInAnotherScheme() {
        OperationResult saved = run("save", "tctb_org_group_latest", scheme("HZ001", "增值税汇总", hq, branch));
        assertTrue(run("save", "tctb_org_group_latest", scheme("HZ002", "另一方案", other)).isSuccess());
        DynamicObject latest = load("tctb_org_group_latest", saved.getSuccessPkIds().get(0));
        DynamicObject x = changeBill(latest);
        addRow(x, other);
        x.set("changereason", "");
        // A blank change reason refuses the save, and only the first message line is compared.
        assertEquals("请输入变更原因", run("save", "tctb_xorg_group", x).getMessage().split("\n")[0]);
        x.set("changereason", "新增分支机构");
        // The in-memory bill goes straight to audit. The overlap with HZ002 is caught there, and
        // the latest scheme still has its 2 rows afterwards.
        OperationResult audit = run("audit", "tctb_xorg_group", x);
        assertFalse(audit.isSuccess());
        assertEquals("当前汇总方案有效期2024-01-01至2024-12-31内，组织（分部二）在方案（HZ002）中已被配置，请勿重复配置", audit.getMessage());
        assertEquals(2, load("tctb_org_group_latest", latest.getPkValue()).getDynamicObjectCollection("orgrow").size());
    }
}
