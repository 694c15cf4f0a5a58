/*
 * Exercises two reminder data sources through IMessageFilterDataSource. filterDataSource groups
 * the rows of each rule table by organisation id. buildRemindTaskDto turns one organisation's
 * grouped rows into reminder DTOs, and getMessageReceiver resolves the user ids to notify. Each
 * test seeds records through Seed after setUp has reset the store and created two organisations,
 * then builds a reminder task in memory with task. The maps from filterDataSource are keyed by
 * organisation id and then by table name, and one organisation's inner map is passed back into
 * buildRemindTaskDto, so filtering comes before building.
 */
package kd.taxc.tctb.business.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
import kd.taxc.common.util.DateUtils;
import kd.taxc.tctb.business.message.FxlMessageFilterDataSourceImpl;
import kd.taxc.tctb.business.message.IMessageFilterDataSource;
import kd.taxc.tctb.business.message.NssbMessageFilterDataSourceImpl;
import kd.taxc.tctb.business.message.RemindTaskDto;
import kd.taxc.tctb.business.message.RiskReminderTaskDto;

/** The message centre calls a reminder task's data source through IMessageFilterDataSource. */
class MessageFilterDataSourceTest {
    /**
     * Both organisations are created again in every setUp, so the ids used to look up result maps
     * belong to the current test's records.
     */
    private DynamicObject orgA;
    private DynamicObject orgB;

    @BeforeEach
    void setUp() {
        Store.reset();
        orgA = Seed.org("A01", "甲公司");
        orgB = Seed.org("B01", "乙公司");
    }

    /** A reminder task (an entity of the message centre) with one rule row per data-source table. */
    private static DynamicObject task(String roletype, String... tables) {
        // The task is never saved. Id 77 is the task id later expected on a built DTO, and
        // roletype chooses how receivers are found: common, biz or position in the tests below.
        DynamicObject task = new DynamicObject();
        task.set("id", 77L);
        task.set("remindtype", "email");
        task.set("roletype", roletype);
        // Each table name gets one rule row holding a table object with only its name and an empty
        // condition. With that empty condition, the filing test expects every row of the table to
        // pass.
        for (String t : tables) {
            DynamicObject row = task.getDynamicObjectCollection("ruleentryentity").addNew();
            DynamicObject table = new DynamicObject();
            table.set("name", t);
            row.set("table", table);
            row.set("conditionjson", "");
        }
        return task;
    }

    /**
     * Each risk result covers one whole month of 2023, from the 1st to Seed.monthEnd, so
     * consecutive months can be told apart by their start dates.
     */
    private DynamicObject riskRow(DynamicObject risk, DynamicObject org, int month, String result) {
        return Seed.obj("tctrc_risk_run_result", "runorg", org, "risk", risk, "startdate", Seed.date(2023, month, 1),
                "enddate", Seed.monthEnd(2023, month), "result", result);
    }

    @Test
    void riskReminderKeepsConsecutiveZeroFilingsAndBuildsRows() {
        DynamicObject risk = Seed.obj("tctrc_risk", "number", "FX001", "name", "连续零申报", "risktype", "1");
        // Organisation A gets January to April with results 0, -5, empty and 100. The test expects
        // the first three months, a run of three, to be kept and April to be dropped.
        riskRow(risk, orgA, 1, "0");
        riskRow(risk, orgA, 2, "-5");
        riskRow(risk, orgA, 3, "");
        riskRow(risk, orgA, 4, "100");
        // Organisation B has zero results in January and March only. February is missing, so no
        // two of its months follow each other.
        riskRow(risk, orgB, 1, "0");
        riskRow(risk, orgB, 3, "0");
        IMessageFilterDataSource source = new FxlMessageFilterDataSourceImpl();
        DynamicObject task = task("common", FxlMessageFilterDataSourceImpl.TCTRC_RISK_RUN_RESULT);

        Map<Long, Map<String, List<DynamicObject>>> result = source.filterDataSource(task);

        List<DynamicObject> rowsA = result.get(orgA.getLong("id")).get(FxlMessageFilterDataSourceImpl.TCTRC_RISK_RUN_RESULT);
        // The three rows are January, February and March.
        assertEquals(3, rowsA.size());
        // 乙公司 only has January and March: no run of two months, its list is emptied
        assertTrue(result.get(orgB.getLong("id")).get(FxlMessageFilterDataSourceImpl.TCTRC_RISK_RUN_RESULT).isEmpty());

        // The DTOs are built from organisation A's table map. The first comes from the January
        // row, so its period start is 1 January 2023 formatted by DateUtils, and its org id is the
        // organisation id written as a string.
        List<? super kd.taxc.tctb.business.message.RemindTaskRequest> dtos = source.buildRemindTaskDto(orgA.getLong("id"), task,
                result.get(orgA.getLong("id")));
        assertEquals(3, dtos.size());
        RiskReminderTaskDto first = (RiskReminderTaskDto) dtos.get(0);
        assertEquals("甲公司", first.getOrgName());
        assertEquals("FX001", first.getRiskNumber());
        assertEquals(String.valueOf(orgA.getLong("id")), first.getOrgId());
        assertEquals(DateUtils.format(Seed.date(2023, 1, 1)), first.getSkssqq());
    }

    @Test
    void receiversFromCopyListAndCommonRoles() {
        // u1 reaches the receivers through the copy list and u2 through role R1 held at
        // organisation A. u1 also holds R1 at organisation B, and appears once because receivers
        // are a set.
        DynamicObject u1 = Seed.obj("bos_user", "number", "u1", "name", "张三");
        DynamicObject u2 = Seed.obj("bos_user", "number", "u2", "name", "李四");
        DynamicObject role = Seed.obj("perm_role", "number", "R1", "name", "办税员");
        Seed.obj("perm_userrole", "user", u2, "org", orgA, "role", role);
        Seed.obj("perm_userrole", "user", u1, "org", orgB, "role", role);
        DynamicObject task = task("common");
        task.getDynamicObjectCollection("ccuser").addNew().set("fbasedataid", u1);
        task.getDynamicObjectCollection("commsysrole").addNew().set("fbasedataid", role);

        Set<Long> receivers = new FxlMessageFilterDataSourceImpl().getMessageReceiver(orgA.getLong("id"), task);

        assertEquals(new HashSet<>(Arrays.asList(u1.getLong("id"), u2.getLong("id"))), receivers);
    }

    @Test
    void bizRoleReceiversAreTheUsersOfTheOrgsBizRoles() {
        DynamicObject u1 = Seed.obj("bos_user", "number", "u1", "name", "张三");
        DynamicObject u2 = Seed.obj("bos_user", "number", "u2", "name", "李四");
        // Each business role is linked to one organisation through a bizroleorg row and then saved
        // again, because Seed.obj had already saved the role before the row was added.
        DynamicObject roleA = Seed.obj("perm_bizrole", "number", "BR1", "name", "甲办税");
        roleA.getDynamicObjectCollection("bizroleorg").addNew().set("org", orgA);
        Seed.save(roleA);
        DynamicObject roleB = Seed.obj("perm_bizrole", "number", "BR2", "name", "乙办税");
        roleB.getDynamicObjectCollection("bizroleorg").addNew().set("org", orgB);
        Seed.save(roleB);
        Seed.obj("perm_userbizrole", "user", u1, "bizrole", roleA);
        Seed.obj("perm_userbizrole", "user", u2, "bizrole", roleB);
        // Both roles are on the task, but only roleA belongs to organisation A, so only its user
        // u1 is expected.
        DynamicObject task = task("biz");
        task.getDynamicObjectCollection("bizsysrole").addNew().set("fbasedataid", roleA);
        task.getDynamicObjectCollection("bizsysrole").addNew().set("fbasedataid", roleB);

        Set<Long> receivers = new FxlMessageFilterDataSourceImpl().getMessageReceiver(orgA.getLong("id"), task);

        assertEquals(new HashSet<>(Arrays.asList(u1.getLong("id"))), receivers);
    }

    @Test
    void positionReceiversAreTheOrgsStaffWithAPost() {
        // Both users have a staff entry in organisation A, but only u1's entry carries a position,
        // and only u1 is expected. The task has roletype position and no rule tables.
        DynamicObject u1 = Seed.obj("bos_user", "number", "u1", "name", "张三");
        u1.getDynamicObjectCollection("entryentity").addNew().set("dpt", orgA);
        u1.getDynamicObjectCollection("entryentity").get(0).set("position", "税务会计");
        Seed.save(u1);
        DynamicObject u2 = Seed.obj("bos_user", "number", "u2", "name", "李四");
        u2.getDynamicObjectCollection("entryentity").addNew().set("dpt", orgA);
        Seed.save(u2);

        Set<Long> receivers = new NssbMessageFilterDataSourceImpl().getMessageReceiver(orgA.getLong("id"), task("position"));

        assertEquals(new HashSet<>(Arrays.asList(u1.getLong("id"))), receivers);
    }

    private DynamicObject listing(String table, DynamicObject org) {
        // Every call seeds a new tax category, so rows from different calls point at different
        // category records with the same number. Each listing covers January 2023, with sbbno
        // built from the organisation number (for example SBB-A01) and the state codes draft 1,
        // declare B and pay 0.
        DynamicObject cat = Seed.obj("bd_taxcategory", "number", "VAT", "name", "增值税");
        return Seed.obj(table, "org", org, "taxcatetory", cat, "skssqq", Seed.date(2023, 1, 1), "skssqz", Seed.monthEnd(2023, 1),
                "sbbno", "SBB-" + org.getString("number"), "draftstatus", "1", "declarestatus", "B", "paystatus", "0",
                "dgcategory", "zzs", "sbbcategory", "qysds");
    }

    @Test
    void filingReminderKeepsOrgsWithDataInEveryTableAndNamesTheStates() {
        listing(NssbMessageFilterDataSourceImpl.BDTAXR_TAXABLE_LISTING, orgA);
        listing(NssbMessageFilterDataSourceImpl.BDTAXR_TAXABLE_LISTING, orgB);
        IMessageFilterDataSource source = new NssbMessageFilterDataSourceImpl();

        // With a single table, both organisations have a January listing, so both are keys.
        Map<Long, Map<String, List<DynamicObject>>> one = source.filterDataSource(task("common", NssbMessageFilterDataSourceImpl.BDTAXR_TAXABLE_LISTING));
        assertEquals(new HashSet<>(Arrays.asList(orgA.getLong("id"), orgB.getLong("id"))), one.keySet());

        // A second rule table narrows the result to organisations with rows in both tables. Only A
        // has a declare to-do row, so B drops out.
        Seed.obj("tctb_declare_todo", "org", orgA, "name", "待办");
        Map<Long, Map<String, List<DynamicObject>>> two = source.filterDataSource(
                task("common", NssbMessageFilterDataSourceImpl.BDTAXR_TAXABLE_LISTING, "tctb_declare_todo"));
        assertEquals(new HashSet<>(Arrays.asList(orgA.getLong("id"))), two.keySet());

        // 任务条件：所属期止在最近10天内（改为“小于或等于 今天+10天”）且已缴款
        Calendar due = Calendar.getInstance();
        // due starts at now. A's paid row ends three days ahead, and B's paid row ends 3 + 30 = 33
        // days ahead.
        due.add(Calendar.DAY_OF_MONTH, 3);
        Seed.obj(NssbMessageFilterDataSourceImpl.BDTAXR_TAXABLE_LISTING, "org", orgA, "skssqz", due.getTime(), "paystatus", "1");
        due.add(Calendar.DAY_OF_MONTH, 30);
        Seed.obj(NssbMessageFilterDataSourceImpl.BDTAXR_TAXABLE_LISTING, "org", orgB, "skssqz", due.getTime(), "paystatus", "1");
        DynamicObject soon = task("common", NssbMessageFilterDataSourceImpl.BDTAXR_TAXABLE_LISTING);
        // A skssqz condition with value 10 is joined by logic 0 to a paystatus condition with
        // value 1. The test expects A's row three days ahead to pass and B's row 33 days ahead to
        // fail.
        soon.getDynamicObjectCollection("ruleentryentity").get(0).set("conditionjson", "{\"filterRow\":["
                + "{\"fieldName\":\"skssqz\",\"compareType\":\"74\",\"value\":[{\"value\":\"10\"}],\"logic\":\"0\"},"
                + "{\"fieldName\":\"paystatus\",\"compareType\":\"67\",\"value\":[{\"value\":\"1\"}]}]}");
        Map<Long, Map<String, List<DynamicObject>>> dueSoon = source.filterDataSource(soon);
        assertEquals(new HashSet<>(Arrays.asList(orgA.getLong("id"))), dueSoon.keySet());
        // A's January listing has paystatus 0, so of A's two listing rows only the paid one is
        // left.
        assertEquals(1, dueSoon.get(orgA.getLong("id")).get(NssbMessageFilterDataSourceImpl.BDTAXR_TAXABLE_LISTING).size());

        // The task used here has no rule tables; the rows come from the map of the first filter
        // call.
        DynamicObject task = task("common");
        List<? super kd.taxc.tctb.business.message.RemindTaskRequest> dtos = source.buildRemindTaskDto(orgA.getLong("id"), task,
                one.get(orgA.getLong("id")));
        RemindTaskDto dto = (RemindTaskDto) dtos.get(0);
        // The stored codes are expected as labels: draft 1, declare B and pay 0, and the zzs draft
        // and qysds table categories, as their names. The bill number comes from the listing, and
        // the task id from the task.
        assertEquals("增值税", dto.getTaxtype());
        assertEquals("已生成", dto.getDraftStatusName());
        assertEquals("申报中", dto.getSbbStatusName());
        assertEquals("未缴款", dto.getPayStatusName());
        assertEquals("增值税草稿", dto.getDraftTypeName());
        assertEquals("企业所得税申报表", dto.getSbbTypeName());
        assertEquals("SBB-A01", dto.getSbbBillno());
        assertEquals(Long.valueOf(77L), dto.getTaskId());
    }
}
