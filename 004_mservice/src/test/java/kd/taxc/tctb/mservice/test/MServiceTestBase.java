package kd.taxc.tctb.mservice.test;

import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Seeds the records the tctb micro-services read and calls the services as other apps do, through the dispatcher.
 */
public abstract class MServiceTestBase {

    /** The China taxation system. */
    protected static final long CHN = 1L;

    protected DynamicObject taxationSys;
    protected DynamicObject view40;

    @BeforeEach
    void resetStore() {
        // The two seeds below are saved only after the reset, so every test starts with the China
        // taxation system and view "40" in place.
        Store.reset();
        taxationSys = newObj("bd_taxationsys");
        // The id is fixed at CHN so tests can pass CHN wherever a service takes a taxation system
        // id.
        taxationSys.set("id", CHN);
        taxationSys.set("number", "CHN");
        save(taxationSys);
        view40 = newObj("bos_org_viewschema");
        // org() hangs structure nodes on this view. Orgs left out of it are expected to be missed
        // by the tax-main queries.
        view40.set("number", "40");
        save(view40);
    }

    protected static Object invoke(String service, String method, Object... args) {
        // Every call goes through the dispatcher under cloud "taxc" and app "tctb". The result is
        // the raw object the service returns.
        return DispatchServiceHelper.invokeBizService("taxc", "tctb", service, method, args);
    }

    /** Calls a service whose result is the success/code/message/data map. */
    protected static <T> TaxResult<T> call(String service, String method, Object... args) {
        Object result = invoke(service, method, args);
        return TaxResult.of(result);
    }

    /** The data of a service's success/code/message/data result. */
    @SuppressWarnings("unchecked")
    protected static <T> T dataOf(String service, String method, Object... args) {
        return (T) call(service, method, args).getData();
    }

    protected static DynamicObject newObj(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    protected static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** An enabled org, placed in the tax org view "40" when inView. */
    protected DynamicObject org(String number, boolean inView) {
        DynamicObject org = newObj("bos_org");
        org.set("number", number);
        org.set("name", "组织" + number);
        org.set("enable", "1");
        save(org);
        if (inView) {
            DynamicObject node = newObj("bos_org_structure");
            node.set("view", view40);
            node.set("org", org);
            node.set("longnumber", number);
            save(node);
        }
        return org;
    }

    /** The tax org of an org (same id), with its China row in use / a tax payer as asked. */
    protected DynamicObject taxOrg(DynamicObject org, boolean inUse, boolean taxpayer) {
        DynamicObject taxOrg = newObj("bastax_taxorg");
        // The tax org reuses the org's primary key. Services that look up a tax org by org id
        // therefore find it.
        taxOrg.set("id", org.getPkValue());
        taxOrg.set("org", org);
        // The head takes "1"/"0" strings, while the China row below takes a boolean.
        taxOrg.set("istaxpayer", taxpayer ? "1" : "0");
        DynamicObject row = taxOrg.getDynamicObjectCollection("entryentity").addNew();
        row.set("entry_taxationsys", taxationSys);
        row.set("entry_status", inUse ? "1" : "0");
        row.set("entry_istaxpayer", taxpayer);
        return save(taxOrg);
    }

    /** A tax-main record of the org under the China taxation system; saved by the caller after filling it. */
    protected DynamicObject taxMain(DynamicObject org, DynamicObject taxOrg, String billStatus) {
        DynamicObject main = newObj("tctb_tax_main");
        // The number is derived from the org, so org "A01" gives "NSZT-A01".
        main.set("number", "NSZT-" + org.getString("number"));
        // "C" is the audited status that inForce uses. Tests pass "A" or "B" for unaudited
        // records.
        main.set("billstatus", billStatus);
        main.set("orgid", org);
        main.set("taxorg", taxOrg);
        main.set("taxationsys", taxationSys);
        return main;
    }

    /** An org in view 40, its tax org in use and a tax payer, its audited tax-main record (saved). */
    protected DynamicObject inForce(String number) {
        DynamicObject org = org(number, true);
        return save(taxMain(org, taxOrg(org, true, true), "C"));
    }

    protected static DynamicObject card(DynamicObject main, String taxType, String enable) {
        DynamicObject card = main.getDynamicObjectCollection("categoryentryentity").addNew();
        card.set("taxtype", taxType);
        card.set("enable", enable);
        return card;
    }

    protected static long orgId(DynamicObject main) {
        return main.getDynamicObject("orgid").getLong("id");
    }

    protected static long id(DynamicObject obj) {
        // This assumes the saved primary key is numeric.
        return ((Number) obj.getPkValue()).longValue();
    }

    protected static Date date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the time of day and milliseconds, so two calls with the same day compare
        // equal. The month is 1-based here: date(2024, 3, 1) sets Calendar month 2.
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }
}
