/*
 * Checks the tax-main service and the credit rating service through the dispatcher. Most records
 * come from inForce, which saves an org in view 40, its tax org in use and a tax payer, and an
 * audited main record. Tests fill extra fields, category cards or entry rows and save again, then
 * check which ids, org ids, flags or messages each query returns. Error tests read the result code
 * and message. Private builders make version records and credit rating rows. One test goes through
 * the bdtaxr helper instead of the dispatcher.
 */
package kd.taxc.tctb.mservice.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

/**
 * Credit rating compare/cover and tax-main queries (TaxcMainMService), called through the dispatcher.
 */
class TaxcMainMServiceTest extends MServiceTestBase {

    /**
     * Service name for most calls here. The credit tests call TaxcMainCreditMService by name
     * instead.
     */
    private static final String SERVICE = "TaxcMainMService";

    /**
     * A01 is fully in force. A02 has an audited record, but its org is not placed in view 40. By
     * number it counts as absent, and its lookup gives null data.
     */
    @Test
    void existenceChecks() {
        DynamicObject main = inForce("A01");
        DynamicObject outOfView = org("A02", false);
        save(taxMain(outOfView, taxOrg(outOfView, true, true), "C"));

        TaxResult<Boolean> yes = call(SERVICE, "isTaxcMainByOrgId", orgId(main), CHN);
        assertTrue(yes.isSuccess());
        assertTrue(yes.getData());
        assertTrue(TaxResult.<Boolean>of(invoke(SERVICE, "isTaxcMainByOrgNum", "A01", CHN)).getData());
        assertFalse(TaxResult.<Boolean>of(invoke(SERVICE, "isTaxcMainByOrgNum", "A02", CHN)).getData());
        assertNull(TaxResult.of(invoke(SERVICE, "queryTaxcMainByOrgNum", "A02", CHN)).getData());
        assertTrue(TaxResult.<Boolean>of(invoke(SERVICE, "isTaxcMainByOrgIdAndIsTaxpayer", orgId(main), CHN)).getData());
    }

    /**
     * Each case breaks one precondition. A null org gives taxc.00001. Bill status A gives
     * taxc.00004. A tax org row not in use gives taxc.00003. A non-payer passes the plain check
     * but fails the taxpayer check.
     */
    @Test
    void existenceCheckErrors() {
        TaxResult<Boolean> noOrg = call(SERVICE, "isTaxcMainByOrgId", null, CHN);
        assertFalse(noOrg.isSuccess());
        assertEquals("taxc.00001", noOrg.getCode());

        DynamicObject org = org("B01", true);
        save(taxMain(org, taxOrg(org, true, true), "A"));
        TaxResult<Boolean> notAudited = call(SERVICE, "isTaxcMainByOrgId", id(org), CHN);
        assertFalse(notAudited.isSuccess());
        assertEquals("taxc.00004", notAudited.getCode());
        // The message must name the org by the name the base helper builds, 组织B01. The message
        // itself doubles as the failure text.
        assertTrue(notAudited.getMessage().contains("组织B01"), notAudited.getMessage());

        DynamicObject org2 = org("B02", true);
        save(taxMain(org2, taxOrg(org2, false, true), "C"));
        assertEquals("taxc.00003", call(SERVICE, "isTaxcMainByOrgId", id(org2), CHN).getCode());

        DynamicObject org3 = org("B03", true);
        save(taxMain(org3, taxOrg(org3, true, false), "C"));
        TaxResult<Boolean> notPayer = call(SERVICE, "isTaxcMainByOrgIdAndIsTaxpayer", id(org3), CHN);
        assertFalse(notPayer.isSuccess());
        assertTrue(call(SERVICE, "isTaxcMainByOrgId", id(org3), CHN).isSuccess());
    }

    /**
     * The id is found by org id, taxpayer name, org name (组织C01 from the org helper) and social
     * code. An unknown org number gives null data.
     */
    @Test
    void singleIdLookup() {
        DynamicObject main = inForce("C01");
        main.set("unifiedsocialcode", "91110000C01");
        main.set("taxpayer", "纳税人C01");
        save(main);

        assertEquals(id(main), TaxResult.of(invoke(SERVICE, "queryTaxcMainByOrgId", orgId(main), CHN)).getData());
        assertEquals(id(main), TaxResult.of(invoke(SERVICE, "queryTaxcMainByTaxpayer", "纳税人C01", CHN)).getData());
        assertEquals(id(main), TaxResult.of(invoke(SERVICE, "queryTaxcMainByOrgName", "组织C01", CHN)).getData());
        assertEquals(id(main), TaxResult.of(invoke(SERVICE, "queryTaxcMainByUnifiedsocialCode", "91110000C01", CHN)).getData());
        assertNull(TaxResult.of(invoke(SERVICE, "queryTaxcMainByOrgNum", "NONE", CHN)).getData());
        // not a cross-border e-commerce taxpayer: refused with its code
        TaxResult<Long> tras = call(SERVICE, "queryTaxcMainByUnifiedsocialCodeAndTrasAndIsTaxpayer", "91110000C01", CHN);
        assertFalse(tras.isSuccess());
        // Setting tras and saving again makes the same query succeed. The cast to Object makes the
        // call use assertEquals(Object, Object).
        main.set("tras", true);
        save(main);
        assertEquals(id(main), (Object) dataOf(SERVICE, "queryTaxcMainByUnifiedsocialCodeAndTrasAndIsTaxpayer", "91110000C01", CHN));
    }

    /**
     * D01 is in force, D02's record has bill status B and D03's org is outside view 40. Only D01's
     * record comes back by id or number. The no-status variant also returns D02's record.
     */
    @Test
    void batchIdLookup() {
        DynamicObject a = inForce("D01");
        DynamicObject b = org("D02", true);
        DynamicObject unaudited = save(taxMain(b, taxOrg(b, true, true), "B"));
        DynamicObject c = org("D03", false);
        save(taxMain(c, taxOrg(c, true, true), "C"));
        List<Long> orgIds = Arrays.asList(orgId(a), id(b), id(c));

        TaxResult<List<Long>> ids = call(SERVICE, "queryTaxcMainByOrgIds", orgIds, CHN);
        assertTrue(ids.isSuccess());
        assertEquals(Collections.singletonList(id(a)), ids.getData());
        assertEquals(Collections.singletonList(id(a)), dataOf(SERVICE, "queryTaxcMainByOrgNums", Arrays.asList("D01", "D02"), CHN));
        List<Long> noStatus = dataOf(SERVICE, "queryTaxcMainByOrgIdsWithNoStatus", orgIds, CHN);
        assertTrue(noStatus.contains(id(unaudited)), String.valueOf(noStatus));
        // excluding the China taxation system leaves nothing
        assertEquals(Collections.emptyList(), dataOf(SERVICE, "queryTaxcMainByOrgIds", orgIds, CHN, false));
    }

    /**
     * E01 carries a tax office, the financial statement flag and an org attribute row. E02 has
     * none of these, so each filtered query returns E01 alone. queryTaxcMainOrgIds returns both
     * orgs.
     */
    @Test
    void orgAndTaxOfficeIdLookups() {
        DynamicObject office = save(newObj("bd_taxorgan"));
        DynamicObject attr = save(newObj("bos_org_orgattribute"));
        DynamicObject main = inForce("E01");
        main.set("taxoffice", office);
        main.set("financialstatement", true);
        main.getDynamicObjectCollection("orgattr").addNew().set("fbasedataid", attr);
        save(main);
        inForce("E02");

        assertEquals(Collections.singletonList(id(office)),
                dataOf(SERVICE, "queryTaxOfficeIdByOrgNums", Collections.singletonList("E01"), CHN));
        assertEquals(Collections.singletonList(id(main)), dataOf(SERVICE, "queryTaxcMainByTaxOfficeId", id(office), CHN));
        assertEquals(Collections.singletonList(orgId(main)),
                dataOf(SERVICE, "queryTaxcMainOrgIdByOrgIds", Collections.singletonList(orgId(main)), CHN));
        assertEquals(Collections.singletonList(orgId(main)),
                dataOf(SERVICE, "queryTaxcMainOrgIdsByFinancialStatementAndIsTaxpayer", CHN));
        assertEquals(Collections.singletonList(orgId(main)),
                dataOf(SERVICE, "queryTaxcMainOrgIdByOrgAttrIds", Collections.singletonList(id(attr)), CHN));
        List<Long> all = dataOf(SERVICE, "queryTaxcMainOrgIds", CHN);
        assertEquals(2, all.size());
    }

    /**
     * The cards are zzs enabled with taxpayer type ybnsr, qysds disabled, and fcscztdsys enabled
     * with fcsenable 2 and cztdsysenable 0. There is no yhs card.
     */
    @Test
    void categoryEnablement() {
        DynamicObject main = inForce("F01");
        card(main, "zzs", "1").set("taxpayertype", "ybnsr");
        card(main, "qysds", "0");
        DynamicObject fcs = card(main, "fcscztdsys", "1");
        fcs.set("fcsenable", "2");
        fcs.set("cztdsysenable", "0");
        save(main);
        long orgId = orgId(main);

        // yhs reads false because no yhs card exists. queryTaxcMainZzsTaxpayerTypeByOrgId returns
        // a Boolean, which is true here for type ybnsr.
        assertTrue(TaxResult.<Boolean>of(invoke(SERVICE, "isTaxcMainZzsEnableByOrgId", orgId, CHN)).getData());
        assertFalse(TaxResult.<Boolean>of(invoke(SERVICE, "isTaxcMainQysdsEnableByOrgId", orgId, CHN)).getData());
        assertFalse(TaxResult.<Boolean>of(invoke(SERVICE, "isTaxcMainYhsEnableByOrgId", orgId, CHN)).getData());
        assertTrue(TaxResult.<Boolean>of(invoke(SERVICE, "queryTaxcMainZzsTaxpayerTypeByOrgId", orgId, CHN)).getData());

        // The batch map, keyed by org id and then by tax type, splits the combined card. fcsenable
        // 2 reads as true for fcs and cztdsysenable 0 as false for cztdsys.
        Map<Long, Map<String, Boolean>> enabled = dataOf(SERVICE, "isTaxcMainCategoryEnableByOrgIds", Collections.singletonList(orgId), CHN);
        Map<String, Boolean> types = enabled.get(orgId);
        assertEquals(Boolean.TRUE, types.get("zzs"));
        assertEquals(Boolean.FALSE, types.get("qysds"));
        assertEquals(Boolean.TRUE, types.get("fcs"));
        assertEquals(Boolean.FALSE, types.get("cztdsys"));
    }

    /**
     * G01 has enabled zzs and qysds cards. G02 has an enabled hws row for a saved category. Each
     * list query returns only the matching record or org.
     */
    @Test
    void categoryFilteredLists() {
        DynamicObject main = inForce("G01");
        card(main, "zzs", "1");
        card(main, "qysds", "1");
        save(main);
        DynamicObject category = save(newObj("bd_taxcategory"));
        DynamicObject hws = inForce("G02");
        DynamicObject row = hws.getDynamicObjectCollection("hwsentryentity").addNew();
        row.set("hwstaxtype", category);
        row.set("hwsenable", "1");
        save(hws);
        List<Long> orgIds = Arrays.asList(orgId(main), orgId(hws));

        List<Long> zzs = dataOf(SERVICE, "queryTaxcMainZzsByOrgId", Collections.singletonList(orgId(main)), CHN);
        assertEquals(Collections.singletonList(id(main)), zzs);
        assertEquals(Collections.singletonList(id(main)),
                dataOf(SERVICE, "queryTaxcMainQysdsByOrgNums", Collections.singletonList("G01"), CHN));
        assertEquals(Collections.singletonList(id(hws)), dataOf(SERVICE, "queryTaxcMainCategoryByOrgIdsAndIsTaxpayerForHws",
                orgIds, CHN, id(category), true));
        assertEquals(Collections.singletonList(orgId(hws)),
                dataOf(SERVICE, "queryTaxcMainOrgIdsByIsTaxpayerForHws", CHN, id(category), true));
    }

    /**
     * M01 gets a social code, tax office, tras, an org attribute and an enabled card for each
     * listed type. M02 has none of these. Filtered queries return M01 alone, while the unfiltered
     * id queries return two entries.
     */
    @Test
    void otherLookupsByCodeAttrAndCategory() {
        DynamicObject office = save(newObj("bd_taxorgan"));
        DynamicObject attr = save(newObj("bos_org_orgattribute"));
        DynamicObject main = inForce("M01");
        main.set("unifiedsocialcode", "91110000M01");
        main.set("taxoffice", office);
        main.set("tras", true);
        main.getDynamicObjectCollection("orgattr").addNew().set("fbasedataid", attr);
        for (String type : new String[]{"szys", "fjsf", "xfs", "hjbhs", "yhs", "qysds", "qtsf", "tdzzs", "fcscztdsys"}) {
            card(main, type, "1");
        }
        save(main);
        DynamicObject bare = inForce("M02");
        long orgId = orgId(main);
        List<Long> orgIds = Arrays.asList(orgId, orgId(bare));
        List<Long> mainOnly = Collections.singletonList(id(main));
        List<String> codes = Collections.singletonList("91110000M01");

        assertTrue(TaxResult.<Boolean>of(invoke(SERVICE, "isTaxcMainByUnifiedsocialcode", "91110000M01", CHN)).getData());
        assertEquals(id(main), (Object) dataOf(SERVICE, "queryTaxcMainByOrgIdAndIsTaxpayer", orgId, CHN));
        assertEquals(mainOnly, dataOf(SERVICE, "queryTaxcMainByUnifiedsocialCodes", codes, CHN));
        assertEquals(mainOnly, dataOf(SERVICE, "queryTaxcMainByUnifiedsocialCodesAndTrasAndIsTaxpayer", codes, CHN));
        assertEquals(mainOnly, dataOf(SERVICE, "queryTaxcMainByTaxOfficeIds", Collections.singletonList(id(office)), CHN));
        assertEquals(Collections.singletonList(orgId), dataOf(SERVICE, "queryTaxcMainOrgIdsByUnifiedsocialCodes", codes, CHN));
        assertEquals(Collections.singletonList(orgId),
                dataOf(SERVICE, "queryTaxcMainOrgIdsByOrgIdsAndOrgAttrIds", orgIds, Collections.singletonList(id(attr)), CHN));
        assertEquals(2, TaxResult.<List<Long>>of(invoke(SERVICE, "queryTaxcMainIdByOrgIds", orgIds, CHN)).getData().size());
        assertEquals(2, TaxResult.<List<Long>>of(invoke(SERVICE, "queryTaxcMain", CHN)).getData().size());
        // Each method name is built by putting the capitalised category between isTaxcMain and
        // EnableByOrgId, for example isTaxcMainYhsEnableByOrgId. The category doubles as the
        // assertion message.
        for (String category : new String[]{"Szys", "Fjsf", "Xfs", "Hjbhs", "Yhs", "Qtsf", "Tdzzs", "Fcs"}) {
            assertTrue(TaxResult.<Boolean>of(invoke(SERVICE, "isTaxcMain" + category + "EnableByOrgId", orgId, CHN)).getData(), category);
            assertFalse(TaxResult.<Boolean>of(invoke(SERVICE, "isTaxcMain" + category + "EnableByOrgId", orgId(bare), CHN)).getData(), category);
        }
        // the category lists give the records in force (their cards narrowed to the category)
        for (String method : new String[]{"queryTaxcMainQysdsByOrgIds", "queryTaxcMainFjsfByOrgIds", "queryTaxcMainSzysByOrgId",
                "queryTaxcMainXfsByOrgId", "queryTaxcMainHjbhsByOrgId", "queryTaxcMainQtsfByOrgId", "queryTaxcMainYhsByOrgId"}) {
            assertTrue(TaxResult.<List<Long>>of(invoke(SERVICE, method, orgIds, CHN)).getData().contains(id(main)), method);
        }
        assertTrue(TaxResult.<List<Long>>of(invoke(SERVICE, "queryTaxcMainCategoryByOrgIdsAndTaxtype", orgIds, "yhs", CHN)).getData()
                .contains(id(main)));
    }

    /**
     * H01 gets an accounting standard and one bank row that has only an account number. The result
     * maps each org to a message listing its missing required fields.
     */
    @Test
    void mustInputCheck() {
        DynamicObject main = inForce("H01");
        main.set("accountingstandards", save(newObj("tpo_tccit_bizdef_kjzz")));
        DynamicObject bank = main.getDynamicObjectCollection("entryentity").addNew();
        bank.set("bankacct", "6222");
        save(main);

        Map<String, String> missing = dataOf(SERVICE, "checkTaxPayersMustInput", Collections.singletonList(orgId(main)), CHN);
        // The key joins the org id and the taxation system id with an underscore. Org id 5 would
        // give "5_1".
        String message = missing.get(orgId(main) + "_" + CHN);
        assertTrue(message.startsWith("请填写："), message);
        assertTrue(message.contains("登记注册类型") && message.contains("主管税务机关"), message);
        assertFalse(message.contains("适用会计准则"), message);
        assertTrue(message.contains("银行信息第1行：\"账号名称\""), message);
    }

    /**
     * v1 (modified 2024-01-01) sets the end date 2024-01-01 and taxpayer type ybnsr. v2 (modified
     * 2024-06-01) changes the end date from 2024-01-01 to 2024-07-01. March picks v1, August picks
     * v2, and August 2023, before both, gives null.
     */
    @Test
    void taxVersionRecords() {
        DynamicObject main = inForce("I01");
        long orgId = orgId(main);
        DynamicObject v1 = version(orgId, date(2024, 1, 1));
        versionRow(v1, "taxenddate", "2024-01-01", null, null);
        versionRow(v1, "taxpayertype", "一般纳税人", "ybnsr", null);
        save(v1);
        DynamicObject v2 = version(orgId, date(2024, 6, 1));
        versionRow(v2, "taxenddate", "2024-07-01", null, "2024-01-01");
        save(v2);

        assertEquals(id(v1), (Object) dataOf(SERVICE, "getTaxVer", orgId, "zzs", date(2024, 3, 1)));
        assertEquals(id(v2), (Object) dataOf(SERVICE, "getTaxVer", orgId, "zzs", date(2024, 8, 1)));
        assertNull(dataOf(SERVICE, "getTaxVer", orgId, "zzs", date(2023, 8, 1)));

        // queryZzsRecordVer returns a plain map, not a TaxResult. For March 2024 it carries type
        // ybnsr, start 2024-01-01 and end 2024-07-01.
        @SuppressWarnings("unchecked")
        Map<String, Object> zzs = (Map<String, Object>) invoke(SERVICE, "queryZzsRecordVer", orgId, date(2024, 3, 1));
        assertEquals("ybnsr", zzs.get("taxpayertype"));
        assertEquals(date(2024, 1, 1), zzs.get("taxstartdate"));
        assertEquals(date(2024, 7, 1), zzs.get("taxenddate"));
    }

    /**
     * Builds an unsaved zzs version record for an org id and modify date. The caller adds rows
     * with versionRow and then saves it.
     */
    private DynamicObject version(long orgId, java.util.Date modifyDate) {
        DynamicObject ver = newObj("tctb_tax_ver_normal");
        ver.set("org", orgId);
        ver.set("taxtype", "zzs");
        ver.set("modifydate", modifyDate);
        return ver;
    }

    /**
     * Adds one entry row holding the key and the after, after-code and before texts. Dates are
     * passed as yyyy-MM-dd strings, and null leaves a field unset.
     */
    private static void versionRow(DynamicObject ver, String key, String after, String afterCode, String before) {
        DynamicObject row = ver.getDynamicObjectCollection("entryentity").addNew();
        row.set("modifycontexttitleysjbs", key);
        row.set("modifycontexafter", after);
        row.set("modifycontexaftercode", afterCode);
        row.set("modifycontexbefore", before);
    }

    /**
     * J01 is in force with registerplace set and J02 is in force without it. J03 has registerplace
     * set, but its record has bill status A. Only J01's record passes the all filter. Filtering
     * J03's org id yields an empty list.
     */
    @Test
    void registeredAddressFilter() {
        DynamicObject here = inForce("J01");
        here.set("registerplace", true);
        save(here);
        inForce("J02");
        DynamicObject unaudited = org("J03", true);
        DynamicObject other = taxMain(unaudited, taxOrg(unaudited, true, true), "A");
        other.set("registerplace", true);
        save(other);

        assertEquals(Collections.singletonList(id(here)), dataOf(SERVICE, "filterAllIsRegistedAddress"));
        assertEquals(Collections.emptyList(),
                dataOf(SERVICE, "filterIsRegistedAddress", Arrays.asList(id(unaudited))));
    }

    /**
     * Calls the bdtaxr helper rather than the dispatcher and gets whole records back. The single
     * record's orgid points at K01's org.
     */
    @Test
    void bdtaxrTaxMainQueryGoesThroughTheService() {
        DynamicObject main = inForce("K01");
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(Collections.singletonList(orgId(main)));
        assertTrue(result.isSuccess());
        assertEquals(1, result.getData().size());
        assertEquals(orgId(main), result.getData().get(0).getDynamicObject("orgid").getLong("id"));
    }

    /**
     * L01 stores one rating: 2023, level A, score 95. In compare, the identical row gives nodiff
     * and the 2022 row notexist. The org without a main record gives erro with code 1001, the
     * empty level gives code 2001, and level B gives diff.
     */
    @Test
    void creditRatingCompareAndCover() {
        DynamicObject main = inForce("L01");
        DynamicObject rating = main.getDynamicObjectCollection("taxcreditrating").addNew();
        rating.set("year", date(2023, 1, 1));
        rating.set("creditlevel", "A");
        rating.set("ratingscore", "95");
        save(main);
        DynamicObject noMain = org("L02", true);

        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(rating(orgId(main), 2023, "A", "95"));
        rows.add(rating(orgId(main), 2022, "B", "80"));
        rows.add(rating(id(noMain), 2023, "A", "95"));
        rows.add(rating(orgId(main), 2023, "", "95"));
        rows.add(rating(orgId(main), 2023, "B", "95"));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> compared = (List<Map<String, Object>>) invoke("TaxcMainCreditMService", "compare", rows);
        assertEquals("nodiff", compared.get(0).get("compareresult"));
        assertEquals("notexist", compared.get(1).get("compareresult"));
        assertEquals("erro", compared.get(2).get("compareresult"));
        assertEquals("1001", compared.get(2).get("compareresult_errocode"));
        assertEquals("2001", compared.get(3).get("compareresult_errocode"));
        assertEquals("diff", compared.get(4).get("compareresult"));

        // Cover replaces the 2023 rating with B and adds the 2022 rating M, both reported success.
        // The row equal to the stored A rating is noneed, and the org without a main record is
        // erro.
        List<Map<String, Object>> coverRows = new ArrayList<>();
        coverRows.add(rating(orgId(main), 2023, "B", "85"));
        coverRows.add(rating(orgId(main), 2022, "M", "70"));
        coverRows.add(rating(orgId(main), 2023, "A", "95"));
        coverRows.add(rating(id(noMain), 2023, "A", "95"));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> covered = (List<Map<String, Object>>) invoke("TaxcMainCreditMService", "cover", coverRows);
        assertEquals("success", covered.get(0).get("coverresult"));
        assertEquals("success", covered.get(1).get("coverresult"));
        assertEquals("noneed", covered.get(2).get("coverresult"));
        assertEquals("erro", covered.get(3).get("coverresult"));
        // Reloads the record from the store so the assertions see what the service saved: two
        // ratings, B then M.
        DynamicObjectCollection saved = BusinessDataServiceHelper.loadSingle(main.getPkValue(), "tctb_tax_main")
                .getDynamicObjectCollection("taxcreditrating");
        assertEquals(2, saved.size());
        assertEquals("B", saved.get(0).getString("creditlevel"));
        assertEquals("M", saved.get(1).getString("creditlevel"));
    }

    /**
     * Builds one input row. The year is an int such as 2023, while the stored rating holds a Date
     * such as 2023-01-01.
     */
    private static Map<String, Object> rating(long orgId, int year, String level, String score) {
        Map<String, Object> row = new HashMap<>();
        row.put("orgid", orgId);
        row.put("year", year);
        row.put("creditlevel", level);
        row.put("ratingscore", score);
        return row;
    }
}
