/*
 * Runs the VAT income rule data source upgrade the way the upgrade runner calls it, against the
 * taxc route of the reset store, and checks the rule rows it leaves. Data sources and their pkrule
 * rows are seeded by raw SQL. The result is read back as "first|second" column strings. A second
 * run checks that an already upgraded data source is left alone.
 */
package kd.taxc.tctb.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.stub.Store;

/** The VAT income rule of the data sources, upgraded as the upgrade runner calls it. */
class TcvatIncomeRuleDataSourceUpgradeServiceTest {
    private static final DBRoute TAXC = DBRoute.of("taxc");
    /**
     * Per the expected rows, sources in GROUP have OLD_RULE replaced by NEW_RULE and ADDED_RULE
     * appended.
     */
    private static final long GROUP = 978216567512983552L;
    private static final long OLD_RULE = 1043426415279747072L;
    private static final long NEW_RULE = 1916782639197675520L;
    private static final long ADDED_RULE = 1916782912498648064L;

    @BeforeEach
    void reset() {
        Store.reset();
    }

    /**
     * Only the first two columns are read and joined with "|", so each query must select exactly
     * the pair it compares, in order.
     */
    private static List<String> rows(String query) {
        return DB.query(TAXC, query, rs -> {
            List<String> out = new ArrayList<>();
            while (rs.next()) {
                out.add(rs.getString(1) + "|" + rs.getString(2));
            }
            return out;
        });
    }

    private static UpgradeResult upgrade() {
        // The version, type, route and script name are passed as the runner would pass them.
        return new TcvatIncomeRuleDataSourceUpgradeService().afterExecuteSqlWithResult("1.0", "1", "taxc", "upgrade.sql");
    }

    @Test
    void incomeRuleReplacedAndRuleAddedForGroupDataSources() {
        // 1: in the group; 2: another group; 1163062995127970816: in the group but excepted
        DB.execute(TAXC, "insert into t_tctb_datasource(fid,fgroupid) values (1," + GROUP + "),(2,5),(1163062995127970816," + GROUP + ")");
        // Source 1 holds OLD_RULE and rule 7; source 2 and the excepted source hold only OLD_RULE.
        DB.execute(TAXC, "insert into t_tctb_datasource_pkrules(fpkid,fid,fbasedataid) values (11,1," + OLD_RULE + "),(12,1,7),"
                + "(21,2," + OLD_RULE + "),(31,1163062995127970816," + OLD_RULE + ")");
        UpgradeResult r = upgrade();
        assertTrue(r.isSuccess());
        assertEquals("", r.getEl());
        // Only source 1 changes: rule 7 stays, OLD_RULE becomes NEW_RULE and ADDED_RULE is added;
        // sorting by fid then fbasedataid puts 7 first.
        List<String> expected = Arrays.asList("1|7", "1|" + NEW_RULE, "1|" + ADDED_RULE, "2|" + OLD_RULE, "1163062995127970816|" + OLD_RULE);
        String all = "select fid,fbasedataid from t_tctb_datasource_pkrules order by fid,fbasedataid";
        assertEquals(expected, rows(all));
        // Row 11 keeps its key and now holds NEW_RULE, so the rule is updated in place rather than
        // deleted and reinserted.
        assertEquals(Arrays.asList("11|" + NEW_RULE), rows("select fpkid,fbasedataid from t_tctb_datasource_pkrules where fpkid = 11"));
        // run again: the added rule is there, so nothing changes
        DB.execute(TAXC, "insert into t_tctb_datasource_pkrules(fpkid,fid,fbasedataid) values (13,1," + OLD_RULE + ")");
        assertTrue(upgrade().isSuccess());
        assertEquals(1, rows("select fid,fbasedataid from t_tctb_datasource_pkrules where fbasedataid = " + ADDED_RULE).size());
        // Row 13 keeping OLD_RULE shows the second run skips the replacement as well as the add.
        assertEquals(Arrays.asList("13|" + OLD_RULE), rows("select fpkid,fbasedataid from t_tctb_datasource_pkrules where fpkid = 13"));
    }
}
