/*
 * Tests the upgrade services by calling their before- or after-SQL hooks, as the upgrade runner
 * would, with fixed version and file arguments. Store.reset runs before every test, so each test
 * seeds its own rows, either by raw SQL on the "taxc" route or by saving entities. Results are
 * read back with rows, which turns each result row into one pipe-joined string, so a whole table
 * can be compared as one list. Queries use ORDER BY wherever the expected list depends on row
 * order.
 */
package kd.taxc.tctb.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;

/** The upgrade services, called as the upgrade runner calls them, on rows seeded in the tables. */
class UpgradeServicesTest {
    /**
     * Every raw statement and query in these tests runs on this route.
     */
    private static final DBRoute TAXC = DBRoute.of("taxc");

    @BeforeEach
    void reset() {
        Store.reset();
    }

    /**
     * Statements run in the given order, so a later insert can rely on rows from an earlier one.
     */
    private static void sql(String... statements) {
        for (String s : statements) {
            DB.execute(TAXC, s);
        }
    }

    /** Rows of a query, each as its column values joined by "|". */
    private static List<String> rows(String query) {
        // Columns are 1-based. An SQL NULL comes back from getString as null, and StringBuilder
        // appends it as the text "null". Example: row (1, 1001) becomes "1|1001".
        return DB.query(TAXC, query, rs -> {
            List<String> out = new ArrayList<>();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= n; i++) {
                    sb.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                out.add(sb.toString());
            }
            return out;
        });
    }

    /**
     * Each test calls the hook its service acts in: before for some services, after for others.
     */
    private static UpgradeResult before(IUpgradeService s) {
        return s.beforeExecuteSqlWithResult("1.0", "1", "taxc", "upgrade.sql");
    }

    private static UpgradeResult after(IUpgradeService s) {
        return s.afterExecuteSqlWithResult("1.0", "1", "taxc", "upgrade.sql");
    }

    /**
     * kv holds alternating field names and values. An odd length throws at kv[i + 1] before
     * anything is saved. The returned object carries its primary key once saved.
     */
    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    @Test
    void taxOrgEntryIdWrittenBackByOrgAndTaxationSystem() {
        // Main 1 (org 10, system 1) finds tax-org 100's system-1 entry, 1001. Main 2 (org 10,
        // system 2) gets 1002 in place of null. Main 3 already holds 555 and keeps it. Main 4's
        // org 30 has no tax-org row, so it stays 0.
        sql("insert into t_tctb_tax_main(fid,ftaxorg,ftaxationsys,ftaxorgentryid) values (1,10,1,0),(2,10,2,null),(3,20,1,555),(4,30,1,0)",
                "insert into t_bastax_taxorg(fid,forgid) values (100,10),(200,20)",
                "insert into t_bastax_taxorg_entity(fid,fentryid,ftaxationsys) values (100,1001,1),(100,1002,2),(200,2001,1)");
        UpgradeResult r = before(new TaxMainTaxOrgEntryFieldUpgradeService());
        assertTrue(r.isSuccess());
        assertEquals("升级成功", r.getLog());
        // an id already written stays; a tax main without tax-org row stays 0
        assertEquals(Arrays.asList("1|1001", "2|1002", "3|555", "4|0"), rows("select fid,ftaxorgentryid from t_tctb_tax_main order by fid"));
    }

    @Test
    void residentTypeFromRegisterType() {
        // Register type 351 lies in 350-359, so row 11's blank ' ' becomes "fjmqy". Type 110 turns
        // the empty '' of row 21 into "jmqy". Row 22 is "zzs", not "qysds", so it is untouched,
        // and row 31 was already set.
        sql("insert into t_tctb_tax_main(fid,fregistertype) values (1,351),(2,110),(3,359)",
                "insert into t_tctb_categoryinfo(fid,fentryid,ftaxtype,fresidenttype) values (1,11,'qysds',' '),(2,21,'qysds',''),"
                        + "(2,22,'zzs',' '),(3,31,'qysds','jmqy')");
        UpgradeResult r = after(new TaxMainResidenttypeFieldUpgradeService());
        assertTrue(r.isSuccess());
        assertEquals("升级成功", r.getLog());
        // 350-359: non-resident; rows of other tax types and rows already set are left alone
        assertEquals(Arrays.asList("11|fjmqy", "21|jmqy", "22| ", "31|jmqy"),
                rows("select fentryid,fresidenttype from t_tctb_categoryinfo order by fentryid"));
    }

    /**
     * The same four rows are seeded into each of these tables and checked in each.
     */
    private static final String[] PERM_TABLES = {"t_perm_userpermdetail", "t_perm_rolepermdetial", "t_perm_disfunperm",
            "t_perm_bizroleperm", "t_perm_bizroledisperm"};

    @Test
    void permItemsMoveFromHomeFormToTaxMainInAllPermTables() {
        // The app record numbered "tctb"; its primary key is the fbizappid that marks rows as
        // belonging to this app.
        Object appId = save("bos_devportal_bizapp", "number", "tctb").getPkValue();
        for (String t : PERM_TABLES) {
            // Per table: two home-form rows of this app, one home-form row of another app, and one
            // row already on the tax main.
            sql("insert into " + t + "(fentitytypeid,fpermitemid,fbizappid) values ('tctb_tax_info_home','47150e89000000ac','" + appId + "'),"
                    + "('tctb_tax_info_home','0=KX5+QVF5+R','" + appId + "'),('tctb_tax_info_home','47150e89000000ac','other'),"
                    + "('tctb_tax_main','804f6478000000ac','" + appId + "')");
        }
        UpgradeResult r = after(new TaxMainPermItemUpgradeService());
        assertTrue(r.isSuccess());
        // Success here comes with the "warning" level.
        assertEquals("warning", r.getEl());
        for (String t : PERM_TABLES) {
            // old -> new only, for this app; rows already on the new entity are not turned back
            assertEquals(Arrays.asList("tctb_tax_info_home|47150e89000000ac|other", "tctb_tax_main|47150e89000000ac|" + appId,
                            "tctb_tax_main|4715a0df000000ac|" + appId, "tctb_tax_main|804f6478000000ac|" + appId),
                    rows("select fentitytypeid,fpermitemid,fbizappid from " + t + " order by fentitytypeid,fpermitemid"), t);
        }
    }

    @Test
    void withoutTheAppNothingChanges() {
        // No "tctb" app record is saved in this test, so the migration finds no app rows to move.
        sql("insert into t_perm_userpermdetail(fentitytypeid,fpermitemid,fbizappid) values ('tctb_tax_info_home','47150e89000000ac','1')");
        assertTrue(after(new TaxMainPermItemUpgradeService()).isSuccess());
        assertEquals(Arrays.asList("tctb_tax_info_home|47150e89000000ac"), rows("select fentitytypeid,fpermitemid from t_perm_userpermdetail"));
    }

    @Test
    void sharePlanPermItemRenamed() {
        // Only rows whose fbizappid is this "basedata" app id get the new item id; the row of app
        // "x" keeps the old one.
        Object appId = save("bos_devportal_bizapp", "number", "basedata").getPkValue();
        sql("insert into t_perm_rolepermdetial(fentitytypeid,fpermitemid,fbizappid) values ('tctb_jtfa_shareplan_form','0=KX5+QVF5+R','" + appId + "'),"
                + "('tctb_jtfa_shareplan_form','0=KX5+QVF5+R','x')");
        UpgradeResult r = after(new TaxPlanPermItemUpgradeService());
        assertTrue(r.isSuccess());
        assertEquals(Arrays.asList("0=KX5+QVF5+R|x", "4715a0df000000ac|" + appId),
                rows("select fpermitemid,fbizappid from t_perm_rolepermdetial order by fpermitemid"));
    }

    @Test
    void flagsOfTaxMainBecomeCategoryRows() {
        // Main 1 (China) gets rows 11-13: cwbb from the financial-statement flag with period
        // "month", qhjt from fqhclique '0', and zdsy from ftras '1'. Main 2 is system 2 and is
        // skipped. Main 3 keeps its own cwbb row with "season" and gets qhjt 1 and zdsy 0.
        sql("insert into t_tctb_tax_main(fid,ftaxationsys,ffinancialstatement,ffinancetaxperiod,fqhclique,ftras) values "
                        + "(1,1,'1','month','0','1'),(2,2,'1','month','1','1'),(3,1,'0',' ','1','0')",
                "insert into t_tctb_categoryinfo(fid,fentryid,fseq,ftaxtype,fenable,fdeclareperiod) values (3,31,11,'cwbb','1','season')");
        UpgradeResult r = before(new TaxInfo2CategoryEntryUpgradeService());
        assertTrue(r.isSuccess());
        assertEquals("升级成功。", r.getLog());
        // only China (taxation system 1); a tax main with its cwbb row keeps it
        assertEquals(Arrays.asList("1|11|cwbb|1|month", "1|12|qhjt|0| ", "1|13|zdsy|1| ", "3|11|cwbb|1|season", "3|12|qhjt|1| ", "3|13|zdsy|0| "),
                rows("select fid,fseq,ftaxtype,fenable,fdeclareperiod from t_tctb_categoryinfo order by fid,fseq"));
    }

    @Test
    void oldTaxPlansAndSharePlansMigrate() {
        // JS-1 and JS-2 are old tax plans, but a provision plan numbered JS-2 already exists as
        // 501. The share plan's rules 1 and 2 point at the old plan ids, and its one org is 900.
        sql("insert into t_itp_proviston_plan(fid,fnumber,fplanuse) values (500,'JT-1',' '),(501,'JS-2',',1,')",
                "insert into t_tctb_tax_plan(fid,fnumber,fname,fcreatorid,fmodifierid,fenable,ftaxtype,ftaxdimension,fbusinessdimesion) values "
                        + "(1,'JS-1','方案一',7,8,'1',1,'1,2',77),(2,'JS-2','方案二',7,7,'1',1,' ',0)",
                "insert into t_tctb_jsfashare(fid,fnumber,fname,fstatus,fcreatorid,fenable,fmasterid) values (10,'GX-1','共享一','C',7,'1',10)",
                "insert into t_tctb_jsfashare_l(fpkid,fid,flocaleid,fname) values (11,10,'zh_CN','共享一')",
                "insert into t_tctb_jsfashare_rules(fid,fentryid,fseq,frule) values (10,12,1,1),(10,13,2,2)",
                "insert into t_tctb_jsfashare_orgs(fid,fentryid,fseq,forg) values (10,14,1,900)");
        UpgradeResult r = before(new TaxPlanUpgradeMServiceImpl());
        assertEquals("taxplan update suceess!", r.getLog(), r.getErrorInfo());
        assertTrue(r.isSuccess());
        // plan use normalised; JS-2 already exists so it is not inserted again
        assertEquals(Arrays.asList("500|JT-1|,1,", "501|JS-2|,1,"), rows("select fid,fnumber,fplanuse from t_itp_proviston_plan where fid < 1000 order by fid"));
        List<String> plans = rows("select fid,fname,fstatus,fmasterid,ftaxsystem,fsystemset,fisdimprovision,fprovisiondimension,fplanuse"
                + " from t_itp_proviston_plan where fnumber = 'JS-1'");
        assertEquals(1, plans.size());
        // The migrated plan's id is only known after the run, so it is read from the row; its
        // master id equals that id.
        String newId = plans.get(0).split("\\|")[0];
        assertEquals(newId + "|方案一|C|" + newId + "|1|0|1|accountorg,businessdimension|,2,", plans.get(0));
        // The old plan's business dimension 77 is carried over under the new plan id.
        assertEquals(Arrays.asList(newId + "|77"), rows("select fid,fbasedataid from t_tctb_business_dimension"));
        List<String> share = rows("select fid,fnumber,fname,fstatus,fmasterid from t_tctb_jtfashare");
        assertEquals(1, share.size());
        String shareId = share.get(0).split("\\|")[0];
        assertEquals(shareId + "|GX-1|共享一|C|" + shareId, share.get(0));
        assertEquals(Arrays.asList(shareId + "|zh_CN|共享一"), rows("select fid,flocaleid,fname from t_tctb_jtfashare_l"));
        // rules point at the migrated plan and at the plan that already had the number
        assertEquals(Arrays.asList(shareId + "|1|" + newId, shareId + "|2|501"), rows("select fid,fseq,frule from t_tctb_jtfashare_rules order by fseq"));
        assertEquals(Arrays.asList(shareId + "|1|900"), rows("select fid,fseq,forg from t_tctb_jtfashare_orgs"));
    }

    @Test
    void failureIsReported() {
        // Dropping a source table makes the migration fail. The failure is checked in the result
        // rather than by a thrown exception, and the table name is accepted in either letter case.
        sql("drop table t_tctb_jsfashare_l");
        UpgradeResult r = before(new TaxPlanUpgradeMServiceImpl());
        assertFalse(r.isSuccess());
        assertEquals("taxplan update erro!", r.getLog());
        assertTrue(r.getErrorInfo().contains("t_tctb_jsfashare_l") || r.getErrorInfo().contains("T_TCTB_JSFASHARE_L"), r.getErrorInfo());
    }

    /**
     * Id under which the test loads the view schema the service saves.
     */
    private static final long VIEW = 947076820862300160L;

    @Test
    void taxOrgViewCreatedWithItsTree() {
        // Root org 100000, org A at the top of the tax-org tree (parentid -1), and B under A.
        save("bos_org", "id", 100000L, "number", "G", "name", "集团");
        save("bos_org", "id", 201L, "number", "A", "name", "甲");
        save("bos_org", "id", 202L, "number", "B", "name", "乙");
        save("tctb_org_entity", "id", 201L, "name", "甲", "number", "A", "parentid", "-1");
        save("tctb_org_entity", "id", 202L, "name", "乙", "number", "B", "parentid", "201");
        UpgradeResult r = before(new OrgViewUpgradeService());
        assertTrue(r.isSuccess());
        assertTrue(r.getLog().contains("1、保存根节点成功"), r.getLog());
        DynamicObject view = BusinessDataServiceHelper.loadSingle(VIEW, "bos_org_viewschema");
        assertEquals("10_taxc", view.getString("number"));
        assertEquals("税务管控视图默认方案", view.getString("name"));
        DynamicObject[] tree = BusinessDataServiceHelper.load("bos_org_structure", "org,parent,fullname,longnumber,level,isleaf,isbizunit",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("view", "=", VIEW)});
        List<String> got = new ArrayList<>();
        for (DynamicObject o : tree) {
            got.add(o.getLong("org.id") + "|" + o.getString("fullname") + "|" + o.getString("longnumber") + "|" + o.getInt("level")
                    + "|" + o.getBoolean("isleaf") + "|" + o.getBoolean("isbizunit"));
        }
        // Load order is not assumed, so rows are sorted before comparing. Full names join with "_"
        // and long numbers with "!", and level counts from the root as 1. Only leaf B is marked
        // leaf and business unit.
        got.sort(null);
        assertEquals(Arrays.asList("100000|集团|G|1|false|false", "201|集团_甲|G!A|2|false|false", "202|集团_甲_乙|G!A!B|3|true|true"), got);
        // a second run finds the tree and adds nothing
        before(new OrgViewUpgradeService());
        assertEquals(3, BusinessDataServiceHelper.load("bos_org_structure", "org",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("view", "=", VIEW)}).length);
    }

    @Test
    void vatRuleSharePlanPresetForTaxMainsNotYetSharing() {
        // Only R1 (id 2) and R2 (id 1) are enabled China system presets of tax types 1 and 3. R3
        // is disabled, R4 is type 9, R5 is not a system preset, and R6 is system 2. Rules follow
        // plan number, so seq 1 is 2 and seq 2 is 1. Org 20 already shares rule 5 through plan 40,
        // main 13 is system 2, and org 10 has two mains, so only org 10 is added, once.
        sql("insert into t_itp_proviston_plan(fid,fnumber,fsystemset,fenable,ftaxtype,ftaxsystem) values "
                        + "(1,'R2','1','1',3,1),(2,'R1','1','1',1,1),(3,'R3','1','0',1,1),(4,'R4','1','1',9,1),(5,'R5','0','1',1,1),(6,'R6','1','1',1,2)",
                "insert into t_tctb_tax_main(fid,ftaxorg,ftaxationsys) values (11,10,1),(12,20,1),(13,30,2),(14,10,1)",
                "insert into t_tctb_jtfashare(fid,fnumber) values (40,'OWN')",
                "insert into t_tctb_jtfashare_rules(fid,fentryid,fseq,frule) values (40,41,1,5)",
                "insert into t_tctb_jtfashare_orgs(fid,fentryid,fseq,forg) values (40,42,1,20)");
        UpgradeResult r = after(new ProvisionRuleSharePlanUpgrade4ZzsMServiceImpl());
        assertTrue(r.isSuccess(), r.getErrorInfo());
        List<String> plan = rows("select fid,fname,fstatus,fenable from t_tctb_jtfashare where fnumber = 'JTGZFA-0001_S'");
        assertEquals(1, plan.size());
        String id = plan.get(0).split("\\|")[0];
        assertEquals(id + "|增值税预设方案|C|1", plan.get(0));
        assertEquals(Arrays.asList("zh_CN|增值税预设方案"), rows("select flocaleid,fname from t_tctb_jtfashare_l where fid = " + id));
        // enabled system presets of the VAT tax types in China, by number; org 20 already shares a VAT rule
        assertEquals(Arrays.asList("1|2", "2|1"), rows("select fseq,frule from t_tctb_jtfashare_rules where fid = " + id + " order by fseq"));
        assertEquals(Arrays.asList("1|10"), rows("select fseq,forg from t_tctb_jtfashare_orgs where fid = " + id));
    }

    @Test
    void existingPlanNumberIsSkipped() {
        // A share plan with the preset number already exists, so the run logs that and adds
        // neither plan nor rules.
        sql("insert into t_itp_proviston_plan(fid,fnumber,fsystemset,fenable,ftaxtype,ftaxsystem) values (1,'R1','1','1',1,1)",
                "insert into t_tctb_tax_main(fid,ftaxorg,ftaxationsys) values (11,10,1)",
                "insert into t_tctb_jtfashare(fid,fnumber) values (40,'JTGZFA-0001_S')");
        UpgradeResult r = after(new ProvisionRuleSharePlanUpgrade4ZzsMServiceImpl());
        assertTrue(r.isSuccess());
        assertTrue(r.getLog().contains("已存在"), r.getLog());
        assertEquals(1, rows("select fid from t_tctb_jtfashare").size());
        assertEquals(0, rows("select fid from t_tctb_jtfashare_rules").size());
    }
}
