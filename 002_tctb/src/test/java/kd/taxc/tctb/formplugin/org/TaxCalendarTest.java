/*
 * Tests the tax calendar form. Each test seeds a head org and a branch, grants view rights on the
 * form, and saves a tax main record that has VAT enabled. It also saves a tpo_tax_calendar for the
 * current year whose rows are keyed by administrative division and month column. The test then
 * opens the form through FormHost and checks the deadline labels in detailflex, the day-cell
 * tooltips, and how both react to month and org changes.
 */
package kd.taxc.tctb.formplugin.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Container;
import kd.bos.form.control.Html;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormHost;

/**
 * 税务日历：组织已启用税种的申报截止日。
 */
class TaxCalendarTest {
    /**
     * Reuses the org ids from TaxInfoHomeTest, so seedMain there creates records for the same orgs
     * this setUp builds.
     */
    static final long ORG = TaxInfoHomeTest.ORG;
    static final long SUB = TaxInfoHomeTest.SUB;
    /**
     * Indexed by Calendar.MONTH, which is zero based: MONTHS[0] is the "january" column of a
     * calendar row.
     */
    private static final String[] MONTHS = {"january", "february", "march", "april", "may", "june", "july", "august",
            "september", "october", "november", "december"};

    @BeforeEach
    void setUp() {
        OrgSeed.reset();
        OrgSeed.org(ORG, "A01", "总公司", null);
        OrgSeed.org(SUB, "A0101", "分公司", ORG);
        // Grants view rights on tctb_tax_calendar to user 0; the org F7 at the end of the file
        // depends on these rights.
        OrgSeed.grant(0L, "tctb_tax_calendar", OrgSeed.VIEW);
        // The form takes this current org as its default, which
        // calendarShowsTheFilingDeadlineOfTheOrgsTaxes asserts.
        RequestContext.get().setOrgId(ORG);
    }

    /**
     * Seeds a main record numbered "M" plus the org id with one enabled VAT row whose deadline is
     * "aysb", then saves it. The address is a division primary key as a string, or null to trigger
     * the missing-address tip.
     */
    private static DynamicObject taxMain(long org, Object address) {
        DynamicObject m = TaxInfoHomeTest.seedMain(org, "M" + org, "C");
        m.set("registeraddress", address);
        DynamicObject zzs = m.getDynamicObjectCollection("categoryentryentity").addNew();
        zzs.set("taxtype", "zzs");
        zzs.set("enable", "1");
        zzs.set("deadline", "aysb");
        SaveServiceHelper.save(new DynamicObject[]{m});
        return m;
    }

    @Test
    void calendarShowsTheFilingDeadlineOfTheOrgsTaxes() {
        // Builds a two-level division: a level-1 province and a level-2 city whose parent is that
        // province. The org is registered at the city.
        DynamicObject china = OrgSeed.save("bd_country", "name", "中国");
        DynamicObject province = OrgSeed.save("bd_admindivision", "name", "广东省", "country", china,
                "basedatafield", OrgSeed.save("bd_admindivisionlevel", "level", 1L));
        DynamicObject city = OrgSeed.save("bd_admindivision", "name", "深圳市", "country", china, "parent", province.getPkValue(),
                "basedatafield", OrgSeed.save("bd_admindivisionlevel", "level", 2L));
        taxMain(ORG, String.valueOf(city.getPkValue()));
        Calendar now = Calendar.getInstance();
        DynamicObject cal = BusinessDataServiceHelper.newDynamicObject("tpo_tax_calendar");
        cal.set("year", String.valueOf(now.get(Calendar.YEAR)));
        DynamicObject row = cal.getDynamicObjectCollection("entryentity").addNew();
        row.set("provinces", province.getPkValue());
        row.set("city", city.getPkValue());
        row.set("taxtype", "1");
        row.set("methods", "2");
        // Fills only the current month's column, unpadded; in March, the "march" column gets
        // "3月15日".
        row.set(MONTHS[now.get(Calendar.MONTH)], (now.get(Calendar.MONTH) + 1) + "月15日");
        SaveServiceHelper.save(new DynamicObject[]{cal});

        BaseView calendar = FormHost.open("tctb_tax_calendar");
        assertEquals(ORG, ((DynamicObject) calendar.getModel().getValue("org")).getLong("id"));
        assertTrue(calendar.getMessages().isEmpty(), calendar.getMessages().toString());
        List<Object> labels = ((Container) calendar.getControl("detailflex")).getItems();
        assertEquals(1, labels.size());
        String text = (String) ((Map<?, ?>) labels.get(0)).get("text");
        // The label pads the month to two digits, so the stored "3月15日" becomes "03月01日-15日…".
        assertEquals(String.format("%02d月01日-15日申报增值税月报。", now.get(Calendar.MONTH) + 1), text);
        // 仅截止日的格子提示该税种
        List<String> tips = new ArrayList<>();
        // Walks the 6×7 day grid, htmlap_1_1 to htmlap_6_7, which is 42 cells.
        for (int i = 1; i < 7; i++) {
            for (int j = 1; j < 8; j++) {
                String cell = ((Html) calendar.getControl("htmlap_" + i + "_" + j)).getConent();
                // Adding 7 skips the text `title="`; the tip runs from there to the next double
                // quote.
                int from = cell.indexOf("title=\"") + 7;
                tips.add(cell.substring(from, cell.indexOf('"', from)));
            }
        }
        // Exactly one cell has a non-empty tip. It ends with the encoded line break &#10;.
        assertEquals(List.of("增值税月报&#10;"), tips.stream().filter(t -> !t.isEmpty()).collect(Collectors.toList()));
    }

    @Test
    void switchingMonthThenOrgShowsOnlyTheCurrentChoicesDeadlines() {
        DynamicObject china = OrgSeed.save("bd_country", "name", "中国");
        // Both divisions share one level-1 object and have no city, so the rows match the orgs by
        // province only.
        DynamicObject level = OrgSeed.save("bd_admindivisionlevel", "level", 1L);
        DynamicObject gd = OrgSeed.save("bd_admindivision", "name", "广东省", "country", china, "basedatafield", level);
        DynamicObject bj = OrgSeed.save("bd_admindivision", "name", "北京市", "country", china, "basedatafield", level);
        taxMain(ORG, String.valueOf(gd.getPkValue()));
        taxMain(SUB, String.valueOf(bj.getPkValue()));
        Calendar day = Calendar.getInstance();
        int now = day.get(Calendar.MONTH);
        // Six months ahead, wrapping at 12; for example, now = 9 (October) gives 3 (April). It
        // never equals now.
        int other = (now + 6) % 12;
        DynamicObject cal = BusinessDataServiceHelper.newDynamicObject("tpo_tax_calendar");
        cal.set("year", String.valueOf(day.get(Calendar.YEAR)));
        // Each pair is a province and its deadline day, Guangdong 15 and Beijing 10; both rows
        // fill the current and the other month.
        for (Object[] r : new Object[][]{{gd, 15}, {bj, 10}}) {
            DynamicObject row = cal.getDynamicObjectCollection("entryentity").addNew();
            row.set("provinces", ((DynamicObject) r[0]).getPkValue());
            row.set("taxtype", "1");
            row.set("methods", "2");
            row.set(MONTHS[now], (now + 1) + "月" + r[1] + "日");
            row.set(MONTHS[other], (other + 1) + "月" + r[1] + "日");
        }
        SaveServiceHelper.save(new DynamicObject[]{cal});

        BaseView calendar = FormHost.open("tctb_tax_calendar");
        assertEquals(List.of(deadline(now, 15)), texts(calendar));
        // Sets the day to 1 before changing the month, so a date such as 31 January cannot roll
        // over past the target month.
        day.set(Calendar.DAY_OF_MONTH, 1);
        day.set(Calendar.MONTH, other);
        calendar.getModel().setValue("datefield", day.getTime());
        assertEquals(List.of(deadline(other, 15)), texts(calendar));
        // Switching the org keeps the chosen month; only the deadline day changes, to Beijing's
        // 10.
        assertTrue(calendar.f7Select("org", SUB));
        assertEquals(List.of(deadline(other, 10)), texts(calendar));
    }

    /**
     * Month is zero based; deadline(2, 15) gives "03月01日-15日申报增值税月报。".
     */
    private static String deadline(int month, int day) {
        return String.format("%02d月01日-%d日申报增值税月报。", month + 1, day);
    }

    private static List<Object> texts(BaseView calendar) {
        return ((Container) calendar.getControl("detailflex")).getItems().stream().map(l -> ((Map<?, ?>) l).get("text")).collect(Collectors.toList());
    }

    @Test
    void orgWithoutRegisteredAddressGetsATip() {
        // A null address yields one "tip" message and no labels.
        taxMain(ORG, null);
        BaseView calendar = FormHost.open("tctb_tax_calendar");
        assertEquals(1, calendar.getMessages("tip").size(), calendar.getMessages().toString());
        assertTrue(((Container) calendar.getControl("detailflex")).getItems().isEmpty());
        // 组织的F7只列出有权限的组织
        assertTrue(calendar.f7Select("org", SUB));
    }
}
