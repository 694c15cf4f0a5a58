/*
 * Tests tax-cloud jobs against the reset stub store: the org-mapping change bill's configuration
 * and the log service it names, TaxcOrgSaveBusiness copying an org's unified social credit code
 * onto licence rows, licence data sync, licence applications and their checks, and pack audit
 * tasks. The setup fixes the current user, recorded as activating or cancelling user, and seeds
 * taxation system 1 and licence group 38 that the licence rows refer to. The org helper writes an
 * org both as an entity and as raw org table rows, with a tax org for that taxation system.
 * Licence rows start with the code "OLD" so overwrites can be seen.
 */
package kd.taxc.tctb.business.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.stub.Store;
import kd.taxc.bdtaxr.business.changemodel.service.IXBillChangeService;
import kd.taxc.bdtaxr.business.changemodel.service.impl.BillLogService;
import kd.taxc.tctb.business.org.TaxcOrgSaveBusiness;
import kd.taxc.tctb.business.orgmap.OrgMapXBillChangeService;
import kd.taxc.tctb.business.packaudit.PackAuditTaskBusiness;
import kd.taxc.tctb.business.taxclicense.TaxcLicenseApplyBusiness;
import kd.taxc.tctb.business.taxclicense.TaxcLicenseDataSynBusiness;

/** Org-mapping change-bill log display, licence rows, licence sync and applications, pack audit tasks. */
class LicenseAndOrgMapJobsTest {
    /**
     * Set as the current user so activeuserid and canceluserid can be compared with it.
     */
    private static final long USER = 1_000_000_000_900L;
    private DynamicObject chn;
    private DynamicObject group;

    @BeforeEach
    void setUp() {
        Store.reset();
        RequestContext.get().setCurrUserId(USER);
        // Taxation system 1 is the one each helper-made tax org's entry row points to.
        chn = BusinessDataServiceHelper.newDynamicObject("bd_taxationsys");
        chn.set("id", 1L);
        chn.set("name", "中国");
        Seed.save(chn);
        // Group id 38 matches the fgroupid of the raw licence rows and the "38" passed to
        // syncData.
        group = BusinessDataServiceHelper.newDynamicObject("tctb_license_group");
        group.set("id", 38L);
        group.set("name", "纳税主体许可");
        Seed.save(group);
    }

    /** An org in the default org view (40) with its tax org for China. */
    private DynamicObject org(String number, String code) {
        // Besides the entity, the raw inserts give the org a t_org_org row, a zh_CN name and a
        // structure row in view 40 with parent 0 and its number as long number.
        DynamicObject org = Seed.org(number, "组织" + number);
        long id = org.getLong("id");
        DB.execute(DBRoute.basedata, "insert into t_org_org (fid, fnumber, fenable) values (?, ?, '1')", new Object[]{id, number});
        DB.execute(DBRoute.basedata, "insert into t_org_org_l (fpkid, fid, flocaleid, fname) values (?, ?, 'zh_CN', ?)",
                new Object[]{id, id, "组织" + number});
        DB.execute(DBRoute.basedata, "insert into t_org_structure (fid, fviewid, forgid, fparentid, flongnumber) values (?, 40, ?, 0, ?)",
                new Object[]{id, id, number});
        // The tax org shares the org's id and has one entry row with status "1" and the given
        // code.
        DynamicObject taxorg = BusinessDataServiceHelper.newDynamicObject("bastax_taxorg");
        taxorg.set("id", id);
        taxorg.set("org", id);
        taxorg.set("unifiedsocialcode", code);
        DynamicObject row = taxorg.getDynamicObjectCollection("entryentity").addNew();
        row.set("entry_taxationsys", chn);
        row.set("entry_status", "1");
        row.set("entry_unifiedsocialcode", code);
        Seed.save(taxorg);
        return org;
    }

    /**
     * Licence rows start with code "OLD" so each test can tell whether a job overwrote it.
     */
    private DynamicObject licence(DynamicObject org, String status, String ver) {
        return Seed.obj("tctb_license_from", "orgid", org, "group", group, "licensestatus", status, "ver", ver,
                "unifiedsocialcode", "OLD");
    }

    private static DynamicObject reload(DynamicObject o) {
        return BusinessDataServiceHelper.loadSingle(o.getPkValue(), "tctb_license_from");
    }

    /**
     * Loads every licence row of the org by orgid, whatever its group or version.
     */
    private static DynamicObject[] licencesOf(DynamicObject org) {
        return BusinessDataServiceHelper.load("tctb_license_from", "id,orgid,group,licensestatus,ver,unifiedsocialcode",
                new QFilter[]{new QFilter("orgid", "=", org.getLong("id"))});
    }

    @Test
    void changeBillConfigNamesTheLogServiceThatShowsTaxCategoryNames() throws Exception {
        DynamicObject vat = Seed.obj("bd_taxcategory", "number", "VAT", "name", "增值税");
        DynamicObject cit = Seed.obj("bd_taxcategory", "number", "CIT", "name", "企业所得税");
        IXBillChangeService change = new OrgMapXBillChangeService();
        // The config maps the entryentity changetype field to entrychangetype and the bill's org
        // field to useorg.
        Map<String, Map<String, String>> config = change.getXBillEntryAndOp();
        assertEquals("entrychangetype", config.get("entryentity").get("changetype"));
        assertEquals("useorg", config.get("_bill").get("org"));

        // The log service is built by reflection from the class name under "_config"/"logservice".
        BillLogService log = (BillLogService) Class.forName(config.get("_config").get("logservice")).getDeclaredConstructor().newInstance();

        // taxcategory values are comma-separated ids turned into names joined by ",", and id 9,
        // which has no record, is dropped; other fields come back unchanged.
        assertEquals("增值税,企业所得税", log.displayFieldValue(null, "taxcategory", vat.getPkValue() + "," + cit.getPkValue() + ",9", null));
        assertEquals("abc", log.displayFieldValue(null, "remark", "abc", null));
    }

    @Test
    void taxOrgSaveCopiesTheCodeOntoUnusedLicenceRows() {
        // Status "A" rows receive the tax org's code, while the status "B" row keeps "OLD".
        DynamicObject org = org("A01", "91440300A01");
        DynamicObject free = licence(org, "A", "5.0");
        DynamicObject used = licence(org, "B", "5.0");

        // The input is a JSON array of objects each holding org.id; handle returns 2 here and 1 in
        // the next test, each equal to the org's licence row count.
        Object saved = TaxcOrgSaveBusiness.handle("[{\"org\":{\"id\":" + org.getLong("id") + "}}]");

        assertEquals(2, saved);
        assertEquals("91440300A01", reload(free).getString("unifiedsocialcode"));
        assertEquals("OLD", reload(used).getString("unifiedsocialcode"));
        // no licence is installed (no version): no row for a current version is added
        assertEquals(2, licencesOf(org).length);
    }

    @Test
    void orgWithoutTaxOrgLosesTheCodeOnUnusedRows() {
        // Created without a tax org, so the free row's code is cleared to "".
        DynamicObject org = Seed.org("B01", "组织B01");
        DynamicObject free = licence(org, "A", "5.0");

        Object saved = TaxcOrgSaveBusiness.handle("[{\"org\":{\"id\":" + org.getLong("id") + "}}]");

        assertEquals(1, saved);
        assertEquals("", reload(free).getString("unifiedsocialcode"));
    }

    @Test
    void syncRemovesDuplicatesAndGivesEveryTaxOrgALicenceRow() {
        // Rows 1 and 2 share org 9, group 38 and version 5.0; only the status "B" row 2 survives
        // the sync.
        DB.execute(DBRoute.of("taxc"), "insert into t_tctb_license_from (fid, forgid, fgroupid, fver, flicensestatus) values (1, 9, 38, '5.0', 'A')", null);
        DB.execute(DBRoute.of("taxc"), "insert into t_tctb_license_from (fid, forgid, fgroupid, fver, flicensestatus) values (2, 9, 38, '5.0', 'B')", null);
        DynamicObject a = org("A01", "91440300A01");
        DynamicObject b = org("B01", "91440300B01");
        licence(b, "B", "3.0");
        // A row for org A with no group; the group-38 query below does not count it.
        DynamicObject stray = Seed.obj("tctb_license_from", "orgid", a, "ver", "3.0", "licensestatus", "A");

        TaxcLicenseDataSynBusiness.syncData("6.0", "38");

        List<Long> left = new ArrayList<>();
        // The DataSet is closed by try-with-resources.
        try (DataSet ds = DB.queryDataSet("t", DBRoute.of("taxc"), "select fid, flicensestatus from t_tctb_license_from")) {
            ds.forEach(r -> left.add(r.getLong("fid")));
        }
        assertEquals(Collections.singletonList(2L), left);
        // no licence version is installed: the rows are made for the oldest version, "3.0"
        DynamicObject[] rowsA = BusinessDataServiceHelper.load("tctb_license_from", "id,orgid,group,licensestatus,ver,unifiedsocialcode",
                new QFilter[]{new QFilter("orgid", "=", a.getLong("id")), new QFilter("group", "=", 38L)});
        // Org A gets exactly one group-38 row, status "A", carrying its code; B's existing row is
        // kept and not doubled.
        assertEquals(1, rowsA.length);
        assertEquals("A", rowsA[0].getString("licensestatus"));
        assertEquals("91440300A01", rowsA[0].getString("unifiedsocialcode"));
        assertEquals(1, licencesOf(b).length);

        // delDate removes the groupless stray row.
        TaxcLicenseDataSynBusiness.delDate();
        assertFalse(BusinessDataServiceHelper.load("tctb_license_from", "id", new QFilter[]{new QFilter("id", "=", stray.getPkValue())}).length > 0);
    }

    /**
     * Builds a one-row application; nanoTime keeps bill numbers distinct, and licenseid holds the
     * licence's primary key.
     */
    private DynamicObject apply(String billstatus, DynamicObject org, DynamicObject licence, String applystatus) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("tctb_license_apply");
        bill.set("billno", "SQ" + System.nanoTime());
        bill.set("billstatus", billstatus);
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("org", org);
        row.set("group", group);
        row.set("applystatus", applystatus);
        row.set("licenseid", licence.getPkValue());
        return Seed.save(bill);
    }

    @Test
    void applicationActivatesTheLicenceAndTheTaxOrg() {
        DynamicObject org = org("A01", "91440300A01");
        DynamicObject licence = licence(org, "A", "5.0");
        DynamicObject bill = apply("C", org, licence, "A");
        DynamicObject[] bills = TaxcLicenseApplyBusiness.queryTaxLicenseApplyByIds(Collections.singletonList((Long) bill.getPkValue()));

        // Each check returns a map keyed by bill id, where an empty Optional means that bill
        // passed.
        assertEquals(Optional.empty(), TaxcLicenseApplyBusiness.checkUnifiedsocialcode(Arrays.asList(bills)).get(bill.getPkValue()));
        assertEquals(Optional.empty(), TaxcLicenseApplyBusiness.checkOnTheWay(new ArrayList<>(Arrays.asList(bills))).get(bill.getPkValue()));
        // The applystatus "A" row activates the licence, setting status "B", the tax org's code
        // and activeuserid, and syncUpdateTaxOrg sets the tax org to "B".
        TaxcLicenseApplyBusiness.syncUpdateTaxLicense(bills);
        TaxcLicenseApplyBusiness.syncUpdateTaxOrg(bills);

        DynamicObject activated = reload(licence);
        assertEquals("B", activated.getString("licensestatus"));
        assertEquals("91440300A01", activated.getString("unifiedsocialcode"));
        assertEquals(USER, activated.getLong("activeuserid"));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(org.getPkValue(), "bastax_taxorg").getString("licensestatus"));

        // a cancel application ("B") takes the licence back and marks the tax org cancelled
        DynamicObject[] cancel = TaxcLicenseApplyBusiness.queryTaxLicenseApplyByIds(
                Collections.singletonList((Long) apply("C", org, licence, "B").getPkValue()));
        TaxcLicenseApplyBusiness.syncUpdateTaxLicense(cancel);
        TaxcLicenseApplyBusiness.syncUpdateTaxOrg(cancel);
        DynamicObject cancelled = reload(licence);
        assertEquals("C", cancelled.getString("licensestatus"));
        assertEquals(USER, cancelled.getLong("canceluserid"));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(org.getPkValue(), "bastax_taxorg").getString("licensestatus"));
    }

    @Test
    void checksRefuseMissingCodeDuplicateApplicationAndMissingLicence() {
        // The empty code makes checkUnifiedsocialcode refuse the bill.
        DynamicObject org = org("A01", "");
        DynamicObject licence = licence(org, "A", "5.0");
        DynamicObject bill = apply("A", org, licence, "A");
        // A second application for the same licence, never loaded below, makes checkOnTheWay
        // report a duplicate.
        apply("B", org, licence, "A");
        DynamicObject[] bills = TaxcLicenseApplyBusiness.queryTaxLicenseApplyByIds(Collections.singletonList((Long) bill.getPkValue()));

        assertTrue(TaxcLicenseApplyBusiness.checkUnifiedsocialcode(Arrays.asList(bills)).get(bill.getPkValue()).get().contains("统一社会信用代码"));
        assertTrue(TaxcLicenseApplyBusiness.checkOnTheWay(new ArrayList<>(Arrays.asList(bills))).get(bill.getPkValue()).get().contains("请勿重复申请"));
        // the licence check refuses: no licence is installed, none is available
        assertTrue(TaxcLicenseApplyBusiness.checkLicenseEnough(bills).get().contains("可用许可数量0个"));
    }

    @Test
    void packAuditTasksFollowTheOrgsOperation() {
        DynamicObject a = Seed.org("A01", "甲");
        DynamicObject b = Seed.org("B01", "乙");
        List<Long> ids = Arrays.asList(a.getLong("id"), b.getLong("id"));

        // Saving twice still leaves one task per org, so repeated saves add none.
        PackAuditTaskBusiness.syncBaseInitConfig(ids, "save");
        PackAuditTaskBusiness.syncBaseInitConfig(ids, "save");
        assertEquals(2, PackAuditTaskBusiness.queryPackAuditTaskByOrgIds(ids).length);

        // Auditing org A removes only its task, leaving B's.
        PackAuditTaskBusiness.syncBaseInitConfig(Collections.singletonList(a.getLong("id")), "audit");
        DynamicObject[] left = PackAuditTaskBusiness.queryPackAuditTaskByOrgIds(ids);
        assertEquals(1, left.length);
        assertEquals(b.getLong("id"), left[0].getLong("org.id"));
        // Pack audit is off until the root org parameter below is stored.
        assertFalse(PackAuditTaskBusiness.isPackAudit());
        // the root org's tctb parameter "bdaudittype" = "2" turns pack audit on
        Seed.obj("bos_appparameter", "appid", "tctb", "orgid", OrgUnitServiceHelper.getRootOrgId(), "paramkey", "bdaudittype", "paramvalue", "2");
        assertTrue(PackAuditTaskBusiness.isPackAudit());
    }
}
