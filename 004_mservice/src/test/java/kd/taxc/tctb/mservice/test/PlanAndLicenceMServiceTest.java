/*
 * Runs the licence, org-group, provision-plan, provision-share-plan and tax-plan services through
 * the dispatcher. Each test builds its own records in the store, which the base class resets
 * before every test. Private builders save fully filled records. The tests then call the services
 * by name through invoke, call or dataOf and check the TaxResult data. groupIds unwraps the id
 * column of the org-group queries that return column maps. The error tests check only the success
 * flag and the result code.
 */
package kd.taxc.tctb.mservice.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Licence checks, org groups, provision plans, provision share plans and tax plans, called through
 * the dispatcher.
 */
class PlanAndLicenceMServiceTest extends MServiceTestBase {

    /**
     * Org M01 sits in view 40 but has no licence yet. Each licence check should refuse it. A later
     * licence record with status B still leaves the app query empty.
     */
    @Test
    void licenceChecksRefuse() {
        DynamicObject org = org("M01", true);
        // The single check returns a plain map rather than a TaxResult, so it is cast and read
        // directly. hasLicense must be false and msg must not be empty.
        @SuppressWarnings("unchecked")
        Map<String, Object> check = (Map<String, Object>) invoke("TaxcLicenseCheckMService", "check", id(org), "tctb");
        assertEquals(Boolean.FALSE, check.get("hasLicense"));
        assertFalse(String.valueOf(check.get("msg")).isEmpty());

        // checkBatch wraps its answer in a TaxResult whose data is keyed by org id. The entry for
        // this org is false.
        TaxResult<Map<Long, Boolean>> batch = call("TaxcLicenseCheckMService", "checkBatch", Collections.singletonList(id(org)), "tctb");
        assertTrue(batch.isSuccess());
        assertEquals(Boolean.FALSE, batch.getData().get(id(org)));

        // checkTxftPerformGroup takes a feature group code and returns a fixed refusal message for
        // each group. tcdrs and tam each get their own text.
        TaxResult<Map<String, Object>> feature = call("TaxcLicenseCheckMService", "checkTxftPerformGroup", "tcdrs");
        assertEquals(Boolean.FALSE, feature.getData().get("hasLicense"));
        assertEquals("请购买计税底稿服务特性许可", feature.getData().get("msg"));
        assertEquals("请购买报税工作台特性许可", TaxResult.<Map<String, Object>>of(
                invoke("TaxcLicenseCheckMService", "checkTxftPerformGroup", "tam")).getData().get("msg"));

        // The licence record carries status B, group 38 and an empty version. Afterwards
        // getOrgByAppId for tctb and B is still empty. The info map reports total 0 and used 1
        // under pro, and tam 0 under advance.
        DynamicObject licence = newObj("tctb_license_from");
        licence.set("orgid", id(org));
        licence.set("licensestatus", "B");
        licence.set("group", 38L);
        licence.set("ver", "");
        save(licence);
        assertEquals(Collections.emptyList(), dataOf("TaxcLicenseCheckMService", "getOrgByAppId", "tctb", "B"));
        Map<String, Map<String, Integer>> info = dataOf("TaxcLicenseCheckMService", "getTaxcLicenseInfo");
        assertEquals(0, info.get("pro").get("total"));
        assertEquals(1, info.get("pro").get("used"));
        assertEquals(0, info.get("advance").get("tam"));
    }

    /**
     * The expected codes are taxc.00001 for a null org id and taxc.00002 for a null app id.
     * checkBatch treats an empty org list like a missing org. getOrgByAppId with a null app id
     * gives taxc.00002.
     */
    @Test
    void badArgumentsFail() {
        TaxResult<Object> noOrg = call("TaxcLicenseCheckMService", "check", null, "tctb");
        assertFalse(noOrg.isSuccess());
        assertEquals("taxc.00001", noOrg.getCode());
        assertEquals("taxc.00002", call("TaxcLicenseCheckMService", "check", 1L, null).getCode());
        assertEquals("taxc.00001", call("TaxcLicenseCheckMService", "checkBatch", Collections.emptyList(), "tctb").getCode());
        assertEquals("taxc.00002", call("TaxcLicenseCheckMService", "getOrgByAppId", null, "B").getCode());
    }

    /**
     * Saves an org group valid from 2024-01-01 to 2024-12-31 with tax type zzs, summary way 1 and
     * summary org type 5. The org appears once in orgrow with the given declaration and once in
     * entryentity. The queries below filter on these fields.
     */
    private DynamicObject orgGroup(String number, DynamicObject org, String declaration) {
        DynamicObject group = newObj("tctb_org_group_latest");
        group.set("number", number);
        group.set("name", "方案" + number);
        group.set("status", "2");
        group.set("billstatus", "C");
        group.set("taxtype", "zzs");
        group.set("summaryway", "1");
        group.set("summaryorgtype", "5");
        group.set("effectdate", date(2024, 1, 1));
        group.set("invaliddate", date(2024, 12, 31));
        DynamicObject row = group.getDynamicObjectCollection("orgrow").addNew();
        row.set("orgid", org);
        row.set("declaration", declaration);
        group.getDynamicObjectCollection("entryentity").addNew().set("org", org);
        return save(group);
    }

    /**
     * One group HZ-01 with declaration 3 for org N01 is checked against each org-group query.
     */
    @Test
    void orgGroupQueries() {
        DynamicObject org = org("N01", true);
        DynamicObject group = orgGroup("HZ-01", org, "3");
        long orgId = id(org);

        // The group was saved with summary way 1. With 1 as the third argument, isFzjg answers
        // true for March 2024. With 2 it answers false.
        assertTrue(TaxResult.<Boolean>of(invoke("TaxcOrgGroupMService", "isFzjg", orgId, "zzs", "1",
                date(2024, 3, 1), date(2024, 3, 31), "2")).getData());
        assertFalse(TaxResult.<Boolean>of(invoke("TaxcOrgGroupMService", "isFzjg", orgId, "zzs", "2",
                date(2024, 3, 1), date(2024, 3, 31), "2")).getData());
        // a period that starts on the group's effective date lies in it
        assertTrue(TaxResult.<Boolean>of(invoke("TaxcOrgGroupMService", "isFzjg", orgId, "zzs", "1",
                date(2024, 1, 1), date(2024, 1, 31), "2")).getData());
        // checkOrgDeclaration is true for declaration 3, the value stored on the group's org row.
        assertTrue(TaxResult.<Boolean>of(invoke("TaxcOrgGroupMService", "checkOrgDeclaration", orgId, "zzs", "3",
                date(2024, 3, 1), date(2024, 3, 31), "2")).getData());

        // This query returns column maps: the group id under id, plus one id each for its orgrow
        // and entryentity rows.
        Map<String, List<Long>> byDeclaration = dataOf("TaxcOrgGroupMService", "queryOrgGroupByDeclaration", orgId, "3", "zzs", "2");
        assertEquals(Collections.singletonList(id(group)), byDeclaration.get("id"));
        assertEquals(1, byDeclaration.get("orgrow.id").size());
        assertEquals(1, byDeclaration.get("entryentity.id").size());
        // February 2025 lies after the group's end date, so the id column comes back empty. The
        // next call spans all of 2024, drops the trailing argument and returns the group.
        Map<String, List<Long>> outside = dataOf("TaxcOrgGroupMService", "queryOrgGroupByOrgIdAndTaxTypeWithValidDate", orgId, "zzs",
                date(2025, 2, 1), date(2025, 2, 28), "2");
        assertEquals(Collections.emptyList(), outside.get("id"));
        Map<String, List<Long>> inForce = dataOf("TaxcOrgGroupMService", "queryOrgGroupByOrgIdAndTaxTypeWithValidDate", orgId, "zzs",
                date(2024, 1, 1), date(2024, 12, 31));
        assertEquals(Collections.singletonList(id(group)), inForce.get("id"));
        // Lookup by number returns a single id, not a list. The cast to Object makes the call use
        // assertEquals(Object, Object).
        assertEquals(id(group), (Object) dataOf("TaxcOrgGroupMService", "queryOrgGroupByNumber", "HZ-01"));
        assertEquals(Collections.singletonList(id(group)),
                dataOf("TaxcOrgGroupMService", "queryOrgGroupByIds", Collections.singletonList(id(group)), "2"));

        // the other filters: tax type, ids and declaration, summary org type, declaration in period, org in period
        Date mar1 = date(2024, 3, 1);
        Date mar31 = date(2024, 3, 31);
        List<Long> only = Collections.singletonList(id(group));
        // Every filter that the saved group satisfies returns exactly that one id.
        assertEquals(only, groupIds("queryOrgGroupByTaxTypeWithValidDate", "zzs", mar1, mar31, "2"));
        assertEquals(only, groupIds("queryOrgGroupByIdsAndDeclaration", only, "3"));
        // Declaration 2 differs from the 3 on the org row, so nothing matches.
        assertEquals(Collections.emptyList(), groupIds("queryOrgGroupByIdsAndDeclaration", only, "2"));
        assertEquals(only, groupIds("queryOrgGroupByOrgIdAndSummaryorgtypeWithValidDate", orgId, "5", mar1, mar31, "2"));
        assertEquals(only, groupIds("queryOrgGroupByDeclarationWithValidDate", orgId, "zzs", "3", mar1, mar31, "2"));
        assertEquals(only, groupIds("queryOrgGroupByOrgIdWithValidDate", orgId, mar1, mar31, "2"));
        // by org ids: only the groups in force today
        List<Long> orgIds = Collections.singletonList(orgId);
        // The group ends on 2024-12-31, so it is left out at first. Once its invalid date is moved
        // to 2999-12-31 and the record is saved again, it is returned.
        assertEquals(Collections.emptyList(), dataOf("TaxcOrgGroupMService", "queryOrgGroupByOrgIds", orgIds));
        group.set("invaliddate", date(2999, 12, 31));
        save(group);
        assertEquals(only, dataOf("TaxcOrgGroupMService", "queryOrgGroupByOrgIds", orgIds));
    }

    /**
     * Invokes an org-group method by name and returns the id entry of its map data. Map.get gives
     * null if that key is absent.
     */
    private static List<Long> groupIds(String method, Object... args) {
        return TaxResult.<Map<String, List<Long>>>of(invoke("TaxcOrgGroupMService", method, args)).getData().get("id");
    }

    /**
     * Both org-group checks reject a null org id with code taxc.00001 and a failed result, not
     * with a false answer.
     */
    @Test
    void nullOrgFails() {
        TaxResult<Boolean> result = call("TaxcOrgGroupMService", "isFzjg", null, "zzs", "1", date(2024, 3, 1), date(2024, 3, 31), "2");
        assertFalse(result.isSuccess());
        assertEquals("taxc.00001", result.getCode());
        assertEquals("taxc.00001", call("TaxcOrgGroupMService", "checkOrgDeclaration", null, "zzs", "3",
                date(2024, 3, 1), date(2024, 3, 31), "2").getCode());
    }

    /**
     * Saves an enabled provision plan under the China taxation system. planUse and dimension are
     * comma-wrapped lists such as ",1,2," or ",accountorg,".
     */
    private DynamicObject provisionPlan(String number, DynamicObject category, String planUse, String dimension) {
        DynamicObject plan = newObj("itp_proviston_plan");
        plan.set("number", number);
        plan.set("enable", "1");
        plan.set("taxsystem", taxationSys);
        plan.set("taxtype", category);
        plan.set("planuse", planUse);
        plan.set("provisiondimension", dimension);
        return save(plan);
    }

    /**
     * Saves a share plan of the given entity with one ruleentity row for each rule plan, in
     * varargs order, and a single orgentity row for the org.
     */
    private DynamicObject sharePlan(String entity, String number, DynamicObject org, DynamicObject... rules) {
        DynamicObject share = newObj(entity);
        share.set("number", number);
        for (DynamicObject rule : rules) {
            share.getDynamicObjectCollection("ruleentity").addNew().set("rule", rule);
        }
        share.getDynamicObjectCollection("orgentity").addNew().set("org", org);
        return save(share);
    }

    /**
     * One share plan links org P01 to three plans. JT-01 has use 1 and JS-01 has use 2, both for
     * vat with dimension accountorg. JS-02 has uses 1 and 2 for cit with dimension
     * businessdimension.
     */
    @Test
    void provisionPlanQueries() {
        DynamicObject vat = save(newObj("bd_taxcategory"));
        DynamicObject cit = save(newObj("bd_taxcategory"));
        DynamicObject jt = provisionPlan("JT-01", vat, ",1,", ",accountorg,");
        DynamicObject js = provisionPlan("JS-01", vat, ",2,", ",accountorg,");
        DynamicObject jsCit = provisionPlan("JS-02", cit, ",1,2,", ",businessdimension,");
        DynamicObject org = org("P01", true);
        sharePlan("tctb_jtfa_shareplan", "GX-01", org, jt, js, jsCit);

        // For vat, queryOneProvisionPlan returns JT-01 and not JS-01. For cit, queryProvisionPlan
        // lists JS-02, whose use list also holds 1.
        assertEquals(id(jt), (Object) dataOf("ProvisionPlanMService", "queryOneProvisionPlan", CHN, id(vat), null));
        assertEquals(Collections.singletonList(id(jsCit)), dataOf("ProvisionPlanMService", "queryProvisionPlan", CHN, id(cit), null));
        // The tax-plan lookups by org return the plans whose use list holds 2. That is JS-01 for
        // vat, one plan per category when both are asked, and JS-02 for cit.
        assertEquals(Collections.singletonList(id(js)),
                dataOf("ProvisionPlanMService", "queryTaxPlanByOrgIdAndTaxcategory", id(org), id(vat)));
        List<Long> both = dataOf("ProvisionPlanMService", "queryTaxPlanByOrgIdAndTaxcategorys", id(org), Arrays.asList(id(vat), id(cit)));
        assertEquals(2, both.size());
        assertEquals(Collections.singletonList(id(jsCit)),
                dataOf("ProvisionPlanMService", "queryTaxPlanByOrgIdsAndTaxcategory", Collections.singletonList(id(org)), id(cit)));
        // The result is true for vat, whose plans have dimension accountorg. It is false for cit,
        // whose only plan has dimension businessdimension.
        assertTrue(TaxResult.<Boolean>of(invoke("ProvisionPlanMService", "ifOrgHasOrgDimensionTaxPlan", id(org), id(vat))).getData());
        assertFalse(TaxResult.<Boolean>of(invoke("ProvisionPlanMService", "ifOrgHasOrgDimensionTaxPlan", id(org), id(cit))).getData());
    }

    /**
     * Two share plans for org Q01 each point at one plan. GX-11 points at JT-11 (use 1, dated
     * 2024-01-01 to 2024-06-30). GX-12 points at JS-11 (use 2, no dates). Both plans use a single
     * space as the dimension.
     */
    @Test
    void provisionSharePlanQueries() {
        DynamicObject vat = save(newObj("bd_taxcategory"));
        DynamicObject jt = provisionPlan("JT-11", vat, ",1,", " ");
        DynamicObject js = provisionPlan("JS-11", vat, ",2,", " ");
        jt.set("startdate", date(2024, 1, 1));
        jt.set("enddate", date(2024, 6, 30));
        save(jt);
        DynamicObject org = org("Q01", true);
        DynamicObject jtShare = sharePlan("tctb_jtfa_shareplan", "GX-11", org, jt);
        DynamicObject jsShare = sharePlan("tctb_jtfa_shareplan", "GX-12", org, js);
        List<Long> orgIds = Collections.singletonList(id(org));

        // The provision queries return GX-11 and the tax-share query returns GX-12. The two share
        // plans differ only in the use of their rule plan.
        assertEquals(Collections.singletonList(id(jtShare)), dataOf("ProvisionSharePlanMService", "queryProvisionSharePlanByOrgIds", orgIds));
        assertEquals(Collections.singletonList(id(jtShare)),
                dataOf("ProvisionSharePlanMService", "loadProvisionSharePlanByOrgIdsAndCategoryId", orgIds, id(vat), CHN));
        assertEquals(Collections.singletonList(id(jsShare)),
                dataOf("ProvisionSharePlanMService", "loadTaxSharePlanByOrgIdsAndCategoryId", orgIds, id(vat), CHN));
        Map<String, List<Long>> rows = dataOf("ProvisionSharePlanMService", "queryProvisionSharePlanByOrgIdsAndCategoryId", orgIds, id(vat), CHN);
        assertEquals(Collections.singletonList(id(jtShare)), rows.get("id"));
        // March 2024 falls within JT-11's dates, so GX-11 comes back. The August range through
        // querySharePlan returns GX-12, whose plan carries no dates.
        Map<String, List<Long>> inRange = dataOf("ProvisionSharePlanMService", "queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange",
                orgIds, id(vat), CHN, date(2024, 3, 1), date(2024, 3, 31));
        assertEquals(Collections.singletonList(id(jtShare)), inRange.get("id"));
        Map<String, List<Long>> outOfRange = dataOf("ProvisionSharePlanMService", "querySharePlanByOrgIdsAndCategoryIdAndDateRange",
                orgIds, id(vat), CHN, date(2024, 8, 1), date(2024, 8, 31));
        assertEquals(Collections.singletonList(id(jsShare)), outOfRange.get("id"));
    }

    /**
     * Saves a tax plan with the given enable flag and comma-wrapped dimension list. Unlike
     * provisionPlan, it sets no taxation system.
     */
    private DynamicObject taxPlan(String number, DynamicObject category, String enable, String dimension) {
        DynamicObject plan = newObj("tctb_tax_plan");
        plan.set("number", number);
        plan.set("enable", enable);
        plan.set("taxtype", category);
        plan.set("taxdimension", dimension);
        return save(plan);
    }

    /**
     * JSFA-03 is disabled and is not put in the share plan. Only JSFA-01 (vat, dimension 1) and
     * JSFA-02 (cit, dimension 2) are linked to org R01.
     */
    @Test
    void taxPlanQueries() {
        DynamicObject vat = save(newObj("bd_taxcategory"));
        DynamicObject cit = save(newObj("bd_taxcategory"));
        DynamicObject vatPlan = taxPlan("JSFA-01", vat, "1", ",1,");
        DynamicObject citPlan = taxPlan("JSFA-02", cit, "1", ",2,");
        taxPlan("JSFA-03", vat, "0", ",1,");
        DynamicObject org = org("R01", true);
        DynamicObject share = newObj("tctb_jsfa_shareplan");
        share.set("number", "JSGX-01");
        for (DynamicObject plan : new DynamicObject[]{vatPlan, citPlan}) {
            share.getDynamicObjectCollection("ruleentity").addNew().set("rule", plan);
        }
        share.getDynamicObjectCollection("orgentity").addNew().set("org", org);
        save(share);

        // Each lookup returns the plan shared with the org for the asked category, and two plans
        // when both categories are asked. The org-dimension check is true only for vat, whose plan
        // has dimension 1.
        assertEquals(Collections.singletonList(id(vatPlan)), dataOf("TaxcTaxPlanMService", "queryTaxPlanByOrgIdAndTaxcategory", id(org), id(vat)));
        assertEquals(2, TaxResult.<List<Long>>of(invoke("TaxcTaxPlanMService", "queryTaxPlanByOrgIdAndTaxcategorys", id(org),
                Arrays.asList(id(vat), id(cit)))).getData().size());
        assertEquals(Collections.singletonList(id(citPlan)),
                dataOf("TaxcTaxPlanMService", "queryTaxPlanByOrgIdsAndTaxcategory", Collections.singletonList(id(org)), id(cit)));
        assertTrue(TaxResult.<Boolean>of(invoke("TaxcTaxPlanMService", "ifOrgHasOrgDimensionTaxPlan", id(org), id(vat))).getData());
        assertFalse(TaxResult.<Boolean>of(invoke("TaxcTaxPlanMService", "ifOrgHasOrgDimensionTaxPlan", id(org), id(cit))).getData());
    }
}
