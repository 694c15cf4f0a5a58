/*
 * Drives TaxInfoUtil's tax-main checks on records shaped as a save check sees them. A passing
 * check returns an empty Optional, or an empty string for bill status, and a failing one returns a
 * message. setUp seeds two taxation systems, one organisation and a tax organisation sharing that
 * organisation's key. That tax organisation's single entry row ties the organisation to the first
 * system as enabled. batchFetchValidateData is called on the tax mains under check before the
 * uniqueness and country checks, which take its map as their cache.
 */
package kd.taxc.tctb.business.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;
import kd.taxc.tctb.business.util.TaxInfoUtil;

/** The tax-main field checks of TaxInfoUtil, called as a save check of the tax main would call them. */
class TaxInfoUtilTest {
    private DynamicObject org;
    private DynamicObject chn;
    private DynamicObject hk;
    private DynamicObject taxorgRow;

    @BeforeEach
    void setUp() {
        Store.reset();
        // chn is saved with the fixed id 1, while hk gets its id when Seed.obj saves it.
        chn = BusinessDataServiceHelper.newDynamicObject("bd_taxationsys");
        chn.set("id", 1L);
        chn.set("name", "中国");
        Seed.save(chn);
        hk = Seed.obj("bd_taxationsys", "name", "中国香港");
        org = Seed.org("A01", "甲公司");
        // The tax organisation reuses the organisation's primary key, so loadSingle with
        // org.getPkValue finds it, and a tax main's taxorg can hold that same key.
        DynamicObject taxorg = BusinessDataServiceHelper.newDynamicObject("bastax_taxorg");
        taxorg.set("id", org.getPkValue());
        taxorg.set("org", org);
        // Kept as a field so tests can read its id and change its status.
        taxorgRow = taxorg.getDynamicObjectCollection("entryentity").addNew();
        taxorgRow.set("entry_taxationsys", chn);
        taxorgRow.set("entry_status", "1");
        taxorgRow.set("entry_taxpayer", "甲公司");
        taxorgRow.set("entry_unifiedsocialcode", "91440300A01");
        Seed.save(taxorg);
    }

    private DynamicObject taxMain(DynamicObject taxationsys, boolean registerplace) {
        // Built but not saved; it stays in memory until a test saves it.
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject("tctb_tax_main");
        main.set("orgid", org);
        main.set("taxorg", org.getPkValue());
        main.set("taxationsys", taxationsys);
        main.set("registerplace", registerplace);
        return main;
    }

    @Test
    void goodTaxMainPassesEveryCheck() {
        // Saved first; the capital, currency and card set afterwards exist only in memory when the
        // cache is built and the checks run.
        DynamicObject main = Seed.save(taxMain(chn, true));
        main.set("registeredcapital", new BigDecimal("100"));
        main.set("registeredcurrency", Seed.obj("bd_currency", "number", "CNY", "name", "人民币"));
        DynamicObject cwbb = main.getDynamicObjectCollection("categoryentryentity").addNew();
        cwbb.set("taxtype", "cwbb");
        cwbb.set("enable", "1");
        cwbb.set("declareperiod", "month");
        Map<String, Object> cache = TaxInfoUtil.batchFetchValidateData(Arrays.asList(main));

        assertEquals("", TaxInfoUtil.validateBillstatus("submit", "A"));
        assertEquals(Optional.empty(), TaxInfoUtil.checkTaxOrgVolid(main));
        assertEquals(Optional.empty(), TaxInfoUtil.validateFinancetaxperiodMustInput(main));
        assertEquals(Optional.empty(), TaxInfoUtil.validateRegisterPlaceUnique(main, cache));
        assertEquals(Optional.empty(), TaxInfoUtil.validateRegisteredCurrencyMustInput(main));
        assertEquals(Optional.empty(), TaxInfoUtil.validateRegisterAdressForzzs(main));
    }

    @Test
    void badDataGivesTheMessages() {
        assertEquals("只有暂存状态的数据才允许删除。", TaxInfoUtil.validateBillstatus("delete", "C"));
        assertEquals("单据状态是已审核的数据才能反审核。", TaxInfoUtil.validateBillstatus("unaudit", "B"));

        // With the China system as register place, a capital without a currency gives a message;
        // the overseas test below shows the opposite case.
        DynamicObject main = taxMain(chn, true);
        main.set("registeredcapital", new BigDecimal("100"));
        assertEquals("您已维护注册资金信息，请填写注册资金币种。", TaxInfoUtil.validateRegisteredCurrencyMustInput(main).get());
        // This card is an enabled financial-report card with no declareperiod; the good test sets
        // month and passes.
        DynamicObject cwbb = main.getDynamicObjectCollection("categoryentryentity").addNew();
        cwbb.set("taxtype", "cwbb");
        cwbb.set("enable", "1");
        assertEquals("财务报表“启用”时，申报期限不为空。", TaxInfoUtil.validateFinancetaxperiodMustInput(main).get());
        DynamicObject zzs = main.getDynamicObjectCollection("categoryentryentity").addNew();
        zzs.set("taxtype", "zzs");
        zzs.set("enable", "1");
        // This division is province-level and neither a city nor a leaf. With an enabled VAT card,
        // the register address check wants a more specific area.
        DynamicObject province = Seed.obj("bd_admindivision", "name", "广东省", "level", "1", "iscity", false, "isleaf", false);
        main.set("registeraddress", String.valueOf(province.getPkValue()));
        assertEquals("增值税种卡片已启用，“注册登记区域”应具体到市", TaxInfoUtil.validateRegisterAdressForzzs(main).get());

        // A saved record for the Hong Kong system carries both flags. main, unsaved and for China,
        // sets the same flag, and both uniqueness messages name the saved record's system.
        DynamicObject other = taxMain(hk, true);
        other.set("taxjurisdiction", true);
        Seed.save(other);
        main.set("taxjurisdiction", true);
        Map<String, Object> cache = TaxInfoUtil.batchFetchValidateData(Arrays.asList(main));
        assertEquals("“中国香港”已被设置为注册地，注册地标识不可重复。", TaxInfoUtil.validateRegisterPlaceUnique(main, cache).get());
        assertEquals("“中国香港”已被设置为税收管辖地，税收管辖地标识不可重复。", TaxInfoUtil.validateTaxJurisdictionUnique(main, cache).get());
        // the division lies in another country than the taxation system of the register place
        chn.set("countryid", Seed.obj("bd_country", "number", "CN", "name", "中国"));
        // chn gets its country only in memory, while the province is saved with a different
        // country.
        province.set("country", Seed.obj("bd_country", "number", "HK", "name", "中国香港"));
        Seed.save(province);
        assertEquals("注册登记区域与注册地税收制度的国家/地区不一致。", TaxInfoUtil.validateRegisterAddressCountry(main, cache).get());

        // The disabled status is written both to the in-memory row and to a freshly loaded tax
        // organisation, which is saved. The check then returns a message with the disabled prefix.
        taxorgRow.set("entry_status", "0");
        DynamicObject taxorg = BusinessDataServiceHelper.loadSingle(org.getPkValue(), "bastax_taxorg");
        taxorg.getDynamicObjectCollection("entryentity").get(0).set("entry_status", "0");
        Seed.save(taxorg);
        assertTrue(TaxInfoUtil.checkTaxOrgVolid(main).get().startsWith("税务组织已禁用"));
    }

    @Test
    void savedTaxMainKeepsTheTaxOrgEntryOfItsTaxationSystem() {
        DynamicObject main = taxMain(chn, true);
        // Called before the save. After a reload, taxorgentry holds the id of the tax
        // organisation's entry row for China, the system of this main.
        TaxInfoUtil.updateTaxMainTaxOrgEntryFields(new DynamicObject[]{main});
        Seed.save(main);
        assertEquals(taxorgRow.getLong("id"), BusinessDataServiceHelper.loadSingle(main.getPkValue(), "tctb_tax_main").getLong("taxorgentry"));
    }

    @Test
    void overseasRecordNotRegisteredHereSkipsTheCurrencyCheck() {
        // With the Hong Kong system and no register-place flag, a capital without a currency gives
        // no message, unlike the China case.
        DynamicObject main = taxMain(hk, false);
        main.set("registeredcapital", new BigDecimal("100"));
        assertFalse(TaxInfoUtil.validateRegisteredCurrencyMustInput(main).isPresent());
    }
}
