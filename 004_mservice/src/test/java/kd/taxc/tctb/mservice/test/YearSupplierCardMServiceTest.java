/*
 * Tests for the tax-year, tax-supplier and tax-type-card services, called by service and method
 * name, and for the tax-type compare message consumer. Each test first saves its own records with
 * helpers from MServiceTestBase, and only then calls a service, because the services read those
 * saved records. Year and supplier tests check the data the call returns. Card tests get back a
 * JSON string, parse it, read its "success" flag and "message", then reload the tax main and the
 * verification row to see what the service wrote.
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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tctb.business.mq.consumer.taxinfo.TaxtypeCardCompareConsumer;

/**
 * Tax years (TaxcYearMService), tax suppliers (TaxSupplierMService) and tax-type cards (TaxtypeCardService),
 * called through the dispatcher; the compare consumer handing its differences to the card service.
 */
class YearSupplierCardMServiceTest extends MServiceTestBase {

    /**
     * Builds and saves an enabled tax year under the base class's taxation system. In these tests
     * scope "1" marks a default year with no org rows and scope "2" marks a year bound to the
     * given orgs. A null category leaves the year open to every tax category.
     */
    private DynamicObject taxYear(String number, String scope, DynamicObject category, DynamicObject... orgs) {
        DynamicObject year = newObj("tctb_taxyear");
        year.set("number", number);
        year.set("enable", "1");
        year.set("group", taxationSys);
        year.set("taxcategory", category);
        year.set("applicationscope", scope);
        for (DynamicObject org : orgs) {
            // Each org becomes one row of the org entry, so a year with two orgs gets two rows.
            year.getDynamicObjectCollection("orgentryentity").addNew().set("org", org);
        }
        return save(year);
    }

    @Test
    void taxYearQueries() {
        DynamicObject vat = save(newObj("bd_taxcategory"));
        DynamicObject org = org("S01", true);
        DynamicObject other = org("S02", true);
        // years limited to a tax category saved first: the single-year lookups still answer the plain years
        taxYear("ND-00", "1", save(newObj("bd_taxcategory")));
        // Org-bound and limited to the VAT category, so only lookups that name that category
        // should pick it.
        DynamicObject orgVatYear = taxYear("ND-03", "2", vat, org);
        DynamicObject defaultYear = taxYear("ND-01", "1", null);
        DynamicObject orgYear = taxYear("ND-02", "2", null, org);

        // Only org has a year of its own, so the map has one entry; other is absent rather than
        // mapped to the default year. Org maps to orgYear, not orgVatYear, because this lookup
        // names no category.
        Map<Long, Long> byOrg = dataOf("TaxcYearMService", "queryTaxcyearByTaxationsysIdAndOrgIds", Arrays.asList(id(org), id(other)), CHN);
        assertEquals(1, byOrg.size());
        assertEquals(id(orgYear), byOrg.get(id(org)));
        Map<Long, List<Long>> years = dataOf("TaxcYearMService", "queryTaxcyearsByTaxationsysIdAndOrgIds",
                Collections.singletonList(CHN), Collections.singletonList(id(org)));
        // Both org-bound years, orgYear and orgVatYear, are listed for org.
        assertEquals(2, years.get(id(org)).size());
        assertEquals(id(defaultYear), (Object) dataOf("TaxcYearMService", "queryTaxcyearByTaxationsysId", CHN));
        // Other has no year of its own, so the lookup falls back to the default year.
        assertEquals(id(defaultYear), (Object) dataOf("TaxcYearMService", "queryTaxcyearByTaxationsysId", CHN, id(other)));
        assertEquals(id(orgYear), (Object) dataOf("TaxcYearMService", "queryTaxcyearByTaxationsysId", CHN, id(org)));
        // scope "1" (default years) passes over the org's own years; tax category narrows the org's years
        assertEquals(id(defaultYear), (Object) dataOf("TaxcYearMService", "queryTaxcyearByTaxationsysId", CHN, id(org), "1"));
        Map<Long, List<Long>> vatYears = dataOf("TaxcYearMService", "queryTaxcyearsByTaxationsysIdAndOrgIds",
                Collections.singletonList(CHN), Collections.singletonList(id(org)), Collections.singletonList(id(vat)), "2");
        assertEquals(Collections.singletonList(id(orgVatYear)), vatYears.get(id(org)));

        // Answers come back in ask order and are read by index. Org with VAT gets orgVatYear; org
        // with no category gets orgYear; other with VAT has no own year and falls back to
        // defaultYear.
        List<Map<String, Object>> asks = new ArrayList<>();
        asks.add(ask(id(org), id(vat)));
        asks.add(ask(id(org), null));
        asks.add(ask(id(other), id(vat)));
        List<Map<String, Object>> answered = dataOf("TaxcYearMService", "queryTaxcyearsByPriority", asks);
        assertEquals(id(orgVatYear), answered.get(0).get("taxcyearId"));
        assertEquals(id(orgYear), answered.get(1).get("taxcyearId"));
        assertEquals(id(defaultYear), answered.get(2).get("taxcyearId"));
        assertEquals(Collections.singletonList(id(orgYear)),
                dataOf("TaxcYearMService", "queryTaxcyearsByIds", Collections.singletonList(id(orgYear))));
    }

    /**
     * One priority request; every ask uses taxation system CHN, and a null category asks for a
     * year open to all categories.
     */
    private static Map<String, Object> ask(Long orgId, Long categoryId) {
        Map<String, Object> ask = new HashMap<>();
        ask.put("orgId", orgId);
        ask.put("taxationsysId", CHN);
        ask.put("taxcategoryId", categoryId);
        return ask;
    }

    @Test
    void taxSupplierQueries() {
        DynamicObject supplier = save(newObj("bd_supplier"));
        DynamicObject other = save(newObj("bd_supplier"));
        DynamicObject treaty = newObj("tctb_tax_supplier");
        treaty.set("number", "XY-01");
        treaty.set("supplier", supplier);
        save(treaty);

        // Other has no tax-supplier record.
        Map<Long, List<Long>> bySupplier = dataOf("TaxSupplierMService", "queryTaxSupplierBySupplierIds", Arrays.asList(id(supplier), id(other)));
        assertEquals(Collections.singletonList(id(treaty)), bySupplier.get(id(supplier)));
        // A supplier without a record is left out of the map, not mapped to an empty list.
        assertFalse(bySupplier.containsKey(id(other)));
        assertEquals(id(treaty), (Object) dataOf("TaxSupplierMService", "queryTaxSupplierBySupplierId", id(supplier)));
        assertNull(dataOf("TaxSupplierMService", "queryTaxSupplierBySupplierId", id(other)));
        // call returns the whole TaxResult, so an empty id list is checked as a success carrying
        // an empty map, not as a failure.
        TaxResult<Map<Long, List<Long>>> empty = call("TaxSupplierMService", "queryTaxSupplierBySupplierIds", Collections.emptyList());
        assertTrue(empty.isSuccess());
        assertTrue(empty.getData().isEmpty());
    }

    /**
     * Builds a tax-type verification row that is still open (expiry far ahead) and marked "diff",
     * as input for the card service. The zsxm number picks the tax type: in
     * saveAddsTheMissingCard, "001" yields a card of type "zzs". taxLimit is stored as given.
     */
    private DynamicObject verify(DynamicObject org, String zsxmNumber, String taxLimit) {
        DynamicObject zsxm = newObj("tpo_zsxm");
        zsxm.set("number", zsxmNumber);
        save(zsxm);
        DynamicObject verify = newObj("tctb_taxtype_verify");
        verify.set("org", org);
        verify.set("zsxm", zsxm);
        verify.set("infotype", "0");
        verify.set("levytype", "zxsb");
        verify.set("expirydate", date(2999, 12, 31));
        verify.set("comparestatus", "diff");
        verify.set("taxlimit", taxLimit);
        return save(verify);
    }

    @Test
    void convertWritesVerifiedTaxTypesIntoTheCards() {
        // The card starts disabled ("0"), so the assertion below shows that convert enabled it.
        DynamicObject main = inForce("T01");
        card(main, "qysds", "0").set("deadline", "month");
        save(main);
        DynamicObject org = main.getDynamicObject("orgid");
        DynamicObject verify = verify(org, "003", "10");

        // convert takes the verification ids as a JSON array string; the failure message is the
        // whole result, to help when success is false.
        JSONObject result = JSON.parseObject((String) invoke("TaxtypeCardService", "convert", JSON.toJSONString(Collections.singletonList(id(verify)))));
        assertEquals(Boolean.TRUE, result.getBoolean("success"), result.toJSONString());
        DynamicObject card = BusinessDataServiceHelper.loadSingle(main.getPkValue(), "tctb_tax_main")
                .getDynamicObjectCollection("categoryentryentity").get(0);
        assertEquals("1", card.getString("enable"));
        // The verification row is marked "updated" once its data has been written into a card.
        assertEquals("updated", BusinessDataServiceHelper.loadSingle(verify.getPkValue(), "tctb_taxtype_verify").getString("updatestatus"));
        // save: the same hand-over for one org, the ids given comma-separated
        JSONObject saved = JSON.parseObject((String) invoke("TaxtypeCardService", "save", String.valueOf(id(org)), String.valueOf(id(verify))));
        assertEquals(Boolean.TRUE, saved.getBoolean("success"), saved.toJSONString());
    }

    @Test
    void saveAddsTheMissingCardAndRefusesAnOrgWithoutTaxMain() {
        DynamicObject main = inForce("W01");
        DynamicObject verify = verify(main.getDynamicObject("orgid"), "001", "month");

        JSONObject saved = JSON.parseObject((String) invoke("TaxtypeCardService", "save", String.valueOf(orgId(main)), String.valueOf(id(verify))));
        assertEquals(Boolean.TRUE, saved.getBoolean("success"), saved.toJSONString());
        DynamicObject card = BusinessDataServiceHelper.loadSingle(main.getPkValue(), "tctb_tax_main")
                .getDynamicObjectCollection("categoryentryentity").get(0);
        assertEquals("zzs", card.getString("taxtype"));
        assertEquals("1", card.getString("enable"));
        assertEquals("updated", BusinessDataServiceHelper.loadSingle(verify.getPkValue(), "tctb_taxtype_verify").getString("updatestatus"));
        DynamicObject bare = org("W02", true);
        // An org with no tax main is refused, and the message names the tax main.
        JSONObject refused = JSON.parseObject((String) invoke("TaxtypeCardService", "save", String.valueOf(id(bare)), String.valueOf(id(verify(bare, "001", "month")))));
        assertEquals(Boolean.FALSE, refused.getBoolean("success"));
        assertTrue(refused.getString("message").contains("纳税主体"), refused.toJSONString());
    }

    @Test
    void compareAndSave() {
        DynamicObject a = inForce("U01");
        card(a, "zzs", "1").set("deadline", "month");
        save(a);
        DynamicObject b = inForce("U02");
        card(b, "zzs", "0").set("deadline", "month");
        save(b);

        // compare takes two "orgId,taxtype" keys. Cards a and b differ only in enable, so the diff
        // names that field. Comparing a card with itself gives "", and an unknown org 999 is
        // echoed in the answer.
        String diff = (String) invoke("TaxtypeCardService", "compare", orgId(a) + ",zzs", orgId(b) + ",zzs");
        assertTrue(diff.contains("enable"), diff);
        assertEquals("", invoke("TaxtypeCardService", "compare", orgId(a) + ",zzs", orgId(a) + ",zzs"));
        assertTrue(((String) invoke("TaxtypeCardService", "compare", "999,zzs", orgId(a) + ",zzs")).contains("999,zzs"));

        // save with no org is refused, while convert with an empty id list still reports success.
        JSONObject refused = JSON.parseObject((String) invoke("TaxtypeCardService", "save", "", "[]"));
        assertEquals(Boolean.FALSE, refused.getBoolean("success"));
        assertEquals(Boolean.TRUE, JSON.parseObject((String) invoke("TaxtypeCardService", "convert", "[]")).getBoolean("success"));
    }

    @Test
    void compareConsumerHandsDifferencesToCardService() {
        DynamicObject main = inForce("V01");
        card(main, "qysds", "1").set("deadline", "aysb");
        save(main);
        DynamicObject verify = verify(main.getDynamicObject("orgid"), "003", "season");
        List<String> acks = new ArrayList<>();
        // Records every ack and discard, so the test can check that the consumer acked message b3
        // exactly once and discarded nothing.
        MessageAcker acker = new MessageAcker() {
            @Override
            public void ack(String messageId) {
                acks.add("ack:" + messageId);
            }

            @Override
            public void discard(String messageId) {
                acks.add("discard:" + messageId);
            }
        };
        // The consumer's message: orgId as a string, pkIds as a number array of verification ids,
        // and isAuto "1".
        String message = "{\"orgId\":\"" + orgId(main) + "\",\"pkIds\":[" + id(verify) + "],\"isAuto\":\"1\"}";

        new TaxtypeCardCompareConsumer().onMessage(message, "b3", false, acker);

        DynamicObject card = BusinessDataServiceHelper.loadSingle(main.getPkValue(), "tctb_tax_main")
                .getDynamicObjectCollection("categoryentryentity").get(0);
        // The verified "season" limit for zsxm 003 replaced the card's "aysb" deadline with
        // "ajsb". The row stays "diff" in comparestatus and becomes "updated" in updatestatus.
        assertEquals("ajsb", card.getString("deadline"));
        DynamicObject row = BusinessDataServiceHelper.loadSingle(verify.getPkValue(), "tctb_taxtype_verify");
        assertEquals("diff", row.getString("comparestatus"));
        assertEquals("updated", row.getString("updatestatus"));
        assertEquals(Collections.singletonList("ack:b3"), acks);
    }
}
