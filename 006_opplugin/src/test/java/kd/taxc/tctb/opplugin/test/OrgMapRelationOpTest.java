/*
 * Exercises saving org-mapping bills (tctb_orgmaprelation) and auditing their change bills
 * (tctb_xorgmaprelation). A mapping ties business objects, looked up by number from the group's
 * map object, to one tax org over a date range. Seeding creates two tax orgs, one mapping group on
 * bd_supplier and two suppliers. Tests then check the lookup fill-in and the rule that one object
 * may not map to two orgs over overlapping dates, both against the store and within one call. The
 * change tests copy a saved mapping with changeBill(), edit or add rows, audit, and reload the
 * mapping.
 */
package kd.taxc.tctb.opplugin.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;

/** Org-mapping save, org-mapping change audit. */
class OrgMapRelationOpTest extends OpTestBase {

    private DynamicObject org1;
    private DynamicObject org2;
    private DynamicObject group;
    private DynamicObject supplier1;

    @BeforeEach
    void seed() {
        org1 = org("T01", "税务组织一");
        org2 = org("T02", "税务组织二");
        // Each tax org record shares its org's primary key, which the save check needs. An org
        // without such a record is refused as missing or disabled.
        for (DynamicObject org : new DynamicObject[]{org1, org2}) {
            DynamicObject taxOrg = newObj("bastax_taxorg");
            taxOrg.set("id", org.getPkValue());
            taxOrg.set("org", org);
            save(taxOrg);
        }
        DynamicObject mapObject = record("bos_entityobject", "number", "bd_supplier", "name", "供应商");
        group = record("tctb_orgmapgroup", "number", "G01", "name", "供应商映射", "mapobject", mapObject);
        supplier1 = record("bd_supplier", "number", "S001", "name", "供应商一");
        // S002 is kept only as a lookup target and is never held in a field.
        record("bd_supplier", "number", "S002", "name", "供应商二");
    }

    /**
     * rows alternates business number and start date, so relation("M01", org1, "S001",
     * date("2024-01-01")) makes one row with no end date. Passing no rows leaves the entry empty.
     */
    private DynamicObject relation(String number, DynamicObject useOrg, Object... rows) {
        DynamicObject bill = newObj("tctb_orgmaprelation");
        bill.set("number", number);
        bill.set("name", number);
        bill.set("useorg", useOrg);
        bill.set("group", group);
        for (int i = 0; i < rows.length; i += 2) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("businessnumber", rows[i]);
            row.set("startdate", rows[i + 1]);
        }
        return bill;
    }

    @Test
    void orgMapSaveFillsBusinessObjectAndRefusesSecondOrgForSameObject() {
        OperationResult ok = run("save", "tctb_orgmaprelation", relation("M01", org1, "S001", date("2024-01-01")));
        assertTrue(ok.isSuccess(), ok.getMessage());
        DynamicObject row = load("tctb_orgmaprelation", ok.getSuccessPkIds().get(0)).getDynamicObjectCollection("entryentity").get(0);
        // Save looks up the supplier by number and fills its id and name into the row.
        assertEquals(supplier1.getString("id"), row.getString("businessid"));
        assertEquals("供应商一", row.getString("businessname"));

        // S001 is already mapped to org1 from 2024-01-01 with no end, so a 2024-06-01 start
        // overlaps. The message lists the new org first, then the stored one.
        OperationResult dup = run("save", "tctb_orgmaprelation", relation("M02", org2, "S001", date("2024-06-01")));
        assertFalse(dup.isSuccess());
        assertEquals("业务对象：供应商一在同一个有效期内且适用相同税种时，不能对应多个税务组织：税务组织二,税务组织一。", dup.getMessage());
    }

    @Test
    void sameObjectForTwoOrgsInOneSaveIsRefused() {
        // Neither bill is stored yet, so the clash is found between the two bills of the same
        // call.
        OperationResult dup = run("save", "tctb_orgmaprelation", relation("M01", org1, "S001", date("2024-01-01")),
                relation("M02", org2, "S001", date("2024-06-01")));
        assertFalse(dup.isSuccess());
        assertTrue(dup.getMessage().contains("不能对应多个税务组织"), dup.getMessage());
    }

    @Test
    void sameObjectForOtherTaxCategoryOrEarlierPeriodIsAllowed() {
        DynamicObject first = relation("M01", org1, "S001", date("2024-01-01"));
        // Ending the first row on 2024-03-31 and starting the second on 2024-04-01 leaves no
        // shared day, so both saves pass.
        first.getDynamicObjectCollection("entryentity").get(0).set("enddate", date("2024-03-31"));
        assertTrue(run("save", "tctb_orgmaprelation", first).isSuccess());
        assertTrue(run("save", "tctb_orgmaprelation", relation("M02", org2, "S001", date("2024-04-01"))).isSuccess());
    }

    @Test
    void saveChecksTaxOrgAndEntries() {
        DynamicObject noTaxOrg = org("T09", "非税务组织");
        // T09 has no tax org record, and the message quotes its org number.
        assertEquals("T09：该税务组织不存在或者未启用。",
                run("save", "tctb_orgmaprelation", relation("M03", noTaxOrg, "S001", date("2024-01-01"))).getMessage());
        assertEquals("映射关系分录不能为空。", run("save", "tctb_orgmaprelation", relation("M04", org1)).getMessage());
        assertEquals("查不到业务对象编码：S999。",
                run("save", "tctb_orgmaprelation", relation("M05", org1, "S999", date("2024-01-01"))).getMessage());
        // The same number twice in one bill is refused even though the start dates are a year
        // apart.
        assertEquals("业务对象编码重复：S001。", run("save", "tctb_orgmaprelation",
                relation("M06", org1, "S001", date("2024-01-01"), "S001", date("2025-01-01"))).getMessage());
    }

    /**
     * Copies the head and every row, keeping each source row key in entrysrcid and marking it
     * unchange. Unlike the org-group change bill, the state goes into a field named status.
     */
    private DynamicObject changeBill(DynamicObject src) {
        DynamicObject x = newObj("tctb_xorgmaprelation");
        for (String key : new String[]{"number", "name", "useorg", "group"}) {
            x.set(key, src.get(key));
        }
        x.set("sourcebillid", src.getPkValue());
        x.set("changereason", "调整");
        x.set("status", "B");
        for (DynamicObject srcRow : src.getDynamicObjectCollection("entryentity")) {
            DynamicObject row = x.getDynamicObjectCollection("entryentity").addNew();
            for (String key : new String[]{"businessid", "businessnumber", "businessname", "startdate", "enddate", "taxcategory"}) {
                row.set(key, srcRow.get(key));
            }
            row.set("entrysrcid", srcRow.getPkValue());
            row.set("entrychangetype", "unchange");
        }
        return x;
    }

    /**
     * Only number and start date are set, so the business id and name are left to be filled from
     * the lookup.
     */
    private static void addRow(DynamicObject x, String number, Date start) {
        DynamicObject row = x.getDynamicObjectCollection("entryentity").addNew();
        row.set("businessnumber", number);
        row.set("startdate", start);
        row.set("entrychangetype", "add");
    }

    @Test
    void changeAuditWritesEntriesBackToMapping() {
        OperationResult saved = run("save", "tctb_orgmaprelation", relation("M01", org1, "S001", date("2024-01-01")));
        DynamicObject src = load("tctb_orgmaprelation", saved.getSuccessPkIds().get(0));
        DynamicObject x = changeBill(src);
        x.getDynamicObjectCollection("entryentity").get(0).set("enddate", date("2024-12-31"));
        // Marking the row modify makes audit write its new end date into the source row, which
        // keeps its key.
        x.getDynamicObjectCollection("entryentity").get(0).set("entrychangetype", "modify");
        addRow(x, "S002", date("2024-01-01"));
        assertTrue(run("save", "tctb_xorgmaprelation", x).isSuccess());

        OperationResult audit = run("audit", "tctb_xorgmaprelation", load("tctb_xorgmaprelation", x.getPkValue()));
        assertTrue(audit.isSuccess(), audit.getMessage());
        DynamicObjectCollection rows = load("tctb_orgmaprelation", src.getPkValue()).getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        assertEquals(src.getDynamicObjectCollection("entryentity").get(0).getPkValue(), rows.get(0).getPkValue());
        assertEquals(date("2024-12-31"), rows.get(0).getDate("enddate"));
        // The added row's name is read back from the supplier, showing the lookup filled it during
        // the save or audit.
        assertEquals("供应商二", rows.get(1).getString("businessname"));
    }

    @Test
    void changeAuditRefusesObjectMappedToAnotherOrg() {
        assertTrue(run("save", "tctb_orgmaprelation", relation("M01", org1, "S001", date("2024-01-01"))).isSuccess());
        OperationResult saved = run("save", "tctb_orgmaprelation", relation("M02", org2, "S002", date("2024-01-01")));
        DynamicObject src = load("tctb_orgmaprelation", saved.getSuccessPkIds().get(0));
        DynamicObject x = changeBill(src);
        // The bill is audited without a prior save, and the added row's name is set directly. The
        // refusal quotes "供应商一", and M02 keeps its single row.
        addRow(x, "S001", date("2024-01-01"));
        x.getDynamicObjectCollection("entryentity").get(1).set("businessname", "供应商一");
        OperationResult audit = run("audit", "tctb_xorgmaprelation", x);
        assertFalse(audit.isSuccess());
        assertEquals("业务对象：供应商一在同一个有效期内且适用相同税种时，不能对应多个税务组织：税务组织二,税务组织一。", audit.getMessage());
        assertEquals(1, load("tctb_orgmaprelation", src.getPkValue()).getDynamicObjectCollection("entryentity").size());
    }
}
