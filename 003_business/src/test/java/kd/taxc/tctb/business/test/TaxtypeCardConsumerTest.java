/*
 * Feeds JSON messages to two MQ consumers of tax-type verification rows and checks what they write
 * back and how they settle the message. The compare consumer sets each listed row's comparestatus
 * and updatestatus against the cards of the organisation's tax main. The convert consumer writes
 * rows marked diff into those cards, marks them updated and stores card versions. setUp saves a
 * tax main with billstatus C and a qysds and an fjsf card. verify seeds rows, message names them
 * by id, and row and cardOf reload what the consumer saved.
 */
package kd.taxc.tctb.business.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Store;
import kd.taxc.tctb.business.mq.consumer.taxinfo.TaxtypeCardCompareConsumer;
import kd.taxc.tctb.business.mq.consumer.taxinfo.TaxtypeCardConvertConsumer;

/** The MQ hands a message to a consumer's onMessage with an acker that records what was acknowledged. */
class TaxtypeCardConsumerTest {
    private DynamicObject org;
    private DynamicObject taxMain;
    /**
     * A new instance per test, so the acked and discarded lists start empty each time.
     */
    private final RecordingAcker acker = new RecordingAcker();

    /**
     * Records message ids in arrival order, so a test can assert both which messages were settled
     * and whether they were acked or discarded.
     */
    static final class RecordingAcker implements MessageAcker {
        final List<String> acked = new ArrayList<>();
        final List<String> discarded = new ArrayList<>();

        @Override
        public void ack(String messageId) {
            acked.add(messageId);
        }

        @Override
        public void discard(String messageId) {
            discarded.add(messageId);
        }
    }

    @BeforeEach
    void setUp() {
        Store.reset();
        org = Seed.org("A01", "甲公司");
        taxMain = BusinessDataServiceHelper.newDynamicObject("tctb_tax_main");
        taxMain.set("orgid", org);
        taxMain.set("billstatus", "C");
        card("qysds", "deadline", "aysb");
        card("fjsf", "jyffjenable", "5");
        Seed.save(taxMain);
    }

    /**
     * Adds an enabled card row to the in-memory tax main. setUp saves it after both cards, and the
     * stamp test saves it again itself.
     */
    private void card(String taxtype, String key, String value) {
        DynamicObject row = taxMain.getDynamicObjectCollection("categoryentryentity").addNew();
        row.set("taxtype", taxtype);
        row.set("enable", "1");
        row.set(key, value);
    }

    private long verify(String zsxmNumber, String taxlimit, String comparestatus) {
        // Every call seeds its own zsxm and zspm, so two rows with the same number still point at
        // different records. The item is named 品目 plus the number, the name the stamp tests match
        // against rate names.
        DynamicObject zsxm = Seed.obj("tpo_zsxm", "number", zsxmNumber, "name", "征收项目" + zsxmNumber);
        DynamicObject zspm = Seed.obj("tpo_zspm", "number", zsxmNumber + "01", "name", "品目" + zsxmNumber);
        // Rows are valid from 1 January 2023 to 31 December 2099. Callers pass an empty
        // comparestatus for rows to compare and diff for rows to convert.
        return Seed.obj("tctb_taxtype_verify", "org", org, "infotype", "0", "levytype", "zxsb", "zsxm", zsxm, "zspm", zspm,
                "taxlimit", taxlimit, "effectivedate", Seed.date(2023, 1, 1), "expirydate", Seed.date(2099, 12, 31),
                "comparestatus", comparestatus).getLong("id");
    }

    private String message(String extra, Long... ids) {
        // Arrays.toString gives a JSON array such as [3, 4]. extra is spliced in before the
        // closing brace, so it must start with a comma.
        return "{\"orgId\":\"" + org.getLong("id") + "\",\"pkIds\":" + Arrays.toString(ids) + extra + "}";
    }

    private static DynamicObject row(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "tctb_taxtype_verify");
    }

    private DynamicObject cardOf(String taxtype) {
        DynamicObject main = BusinessDataServiceHelper.loadSingle(taxMain.getPkValue(), "tctb_tax_main");
        // Returns null when the reloaded main has no card of that tax type.
        return main.getDynamicObjectCollection("categoryentryentity").stream()
                .filter(r -> taxtype.equals(r.getString("taxtype"))).findFirst().orElse(null);
    }

    @Test
    void compareMarksSameAndDiffAndAcks() {
        // Three rows are checked against the setUp cards: 003 with month and season against the
        // qysds card, and 019 with month against the fjsf card.
        long month = verify("003", "month", "");
        long season = verify("003", "season", "");
        long jyffj = verify("019", "month", "");
        MessageConsumer consumer = new TaxtypeCardCompareConsumer();

        consumer.onMessage(message("", month, season, jyffj), "m1", false, acker);

        // Month agrees with the qysds card, so the row is same and needs no update. Season differs
        // and is left undo for a later convert.
        assertEquals("same", row(month).getString("comparestatus"));
        assertEquals("without", row(month).getString("updatestatus"));
        assertEquals("diff", row(season).getString("comparestatus"));
        assertEquals("undo", row(season).getString("updatestatus"));
        // 教育费附加卡片为“5”（未认定）时与认定信息不一致
        assertEquals("diff", row(jyffj).getString("comparestatus"));
        // The message is acked once even though one row matched and two did not.
        assertEquals(Arrays.asList("m1"), acker.acked);
    }

    @Test
    void typeWithoutCardIsNoData() {
        // The tax main has no card for 001, so the row gets nodata and no update, and the message
        // is still acked.
        long zzs = verify("001", "month", "");

        new TaxtypeCardCompareConsumer().onMessage(message("", zzs), "m2", false, acker);

        assertEquals("nodata", row(zzs).getString("comparestatus"));
        assertEquals("without", row(zzs).getString("updatestatus"));
        assertEquals(Arrays.asList("m2"), acker.acked);
    }

    /**
     * With isAuto the differences are handed to TaxtypeCardService.convert through the dispatcher. The service lives in
     * the mservice module, which this module does not see: the hand-over fails here, so the message is discarded and
     * the rows are marked failed, as on any error of the comparison.
     */
    @Test
    void autoHandOverFailureDiscardsAndMarksFail() {
        long season = verify("003", "season", "");

        // isAuto is sent as the string 1 inside the same JSON object.
        new TaxtypeCardCompareConsumer().onMessage(message(",\"isAuto\":\"1\"", season), "m3", false, acker);

        assertEquals("fail", row(season).getString("comparestatus"));
        assertEquals("undo", row(season).getString("updatestatus"));
        assertTrue(acker.acked.isEmpty());
        assertEquals(Arrays.asList("m3"), acker.discarded);
    }

    @Test
    void noTaxMainMarksNoDataAndAcks() {
        long season = verify("003", "season", "");
        // The tax main is deleted directly in the Store, so the consumer finds none for the
        // organisation.
        Store.delete("tctb_tax_main", Arrays.asList(taxMain.getPkValue()));

        new TaxtypeCardCompareConsumer().onMessage(message("", season), "m4", false, acker);

        // A missing tax main counts as no data rather than a failure, so the message is acked,
        // unlike the discard in the auto case.
        assertEquals("nodata", row(season).getString("comparestatus"));
        assertEquals(Arrays.asList("m4"), acker.acked);
    }

    @Test
    void convertWritesCardsMarksUpdatedKeepsVersionAndAcks() {
        // Both rows start as diff, the state a convert message acts on.
        long jyffj = verify("019", "month", "diff");
        long season = verify("003", "season", "diff");
        MessageConsumer consumer = new TaxtypeCardConvertConsumer();

        consumer.onMessage(message("", jyffj, season), "c1", false, acker);

        // 019 with month writes 2 into the fjsf card, and 003 with season writes ajsb into the
        // qysds deadline. A version record for the organisation is also expected in
        // tctb_tax_ver_normal.
        assertEquals("2", cardOf("fjsf").getString("jyffjenable"));
        assertEquals("ajsb", cardOf("qysds").getString("deadline"));
        assertEquals("updated", row(jyffj).getString("updatestatus"));
        assertEquals("updated", row(season).getString("updatestatus"));
        assertTrue(QueryServiceHelper.exists("tctb_tax_ver_normal", new QFilter[]{new QFilter("org.id", "=", org.getLong("id"))}));
        assertEquals(Arrays.asList("c1"), acker.acked);
    }

    /**
     * Other fees and stamp duty: verified items missing from the cards are added as rows and kept in a version of
     * their card; compared afterwards they are the same. A stamp item with no rate in force is no data.
     */
    @Test
    void feeAndStampRowsAddedKeptInVersionsThenCompareSameAndUnknownStampRateIsNoData() {
        // The qtsf and yhs cards are added to a freshly loaded copy and saved, so the taxMain
        // field does not hold them.
        DynamicObject main = BusinessDataServiceHelper.loadSingle(taxMain.getPkValue(), "tctb_tax_main");
        for (String type : new String[]{"qtsf", "yhs"}) {
            DynamicObject card = main.getDynamicObjectCollection("categoryentryentity").addNew();
            card.set("taxtype", type);
            card.set("enable", "1");
        }
        Seed.save(main);
        // The rate table in force starts on 1 October 2022. Its entry and the
        // tpo_tcsd_taxrateentry record share a key and the name 品目008, the name verify gives the
        // 008 item.
        DynamicObject rates = BusinessDataServiceHelper.newDynamicObject("tpo_tcsd_taxrate");
        rates.set("startdate", Seed.date(2022, 10, 1));
        rates.getDynamicObjectCollection("entryentity").addNew().set("subname", "品目008");
        Seed.save(rates);
        Seed.obj("tpo_tcsd_taxrateentry", "id", rates.getDynamicObjectCollection("entryentity").get(0).getPkValue(), "name", "品目008");
        // a rate table that starts later is not yet in force
        DynamicObject later = BusinessDataServiceHelper.newDynamicObject("tpo_tcsd_taxrate");
        later.set("startdate", Seed.date(2099, 1, 1));
        later.getDynamicObjectCollection("entryentity").addNew().set("subname", "品目008");
        Seed.save(later);
        Seed.obj("tpo_tcsd_taxrateentry", "id", later.getDynamicObjectCollection("entryentity").get(0).getPkValue(), "name", "品目008(未生效)");
        // The fee row gets its rate 0.03 saved onto it after verify has seeded it.
        long fee = verify("301", "season", "diff");
        DynamicObject feeRow = row(fee);
        feeRow.set("taxrate", "0.03");
        Seed.save(feeRow);
        long stamp = verify("008", "month", "diff");
        // A second 008 row whose item is swapped for one whose name matches no rate.
        long unknown = verify("008", "month", "diff");
        DynamicObject unknownRow = row(unknown);
        unknownRow.set("zspm", Seed.obj("tpo_zspm", "number", "00899", "name", "未知品目"));
        Seed.save(unknownRow);

        new TaxtypeCardConvertConsumer().onMessage(message("", fee, stamp, unknown), "c3", false, acker);

        // The fee item becomes a new qtsfentity row: its collectrate is the row's own zspm, with
        // taxperiod season and amountrate 0.03.
        DynamicObject added = BusinessDataServiceHelper.loadSingle(taxMain.getPkValue(), "tctb_tax_main").getDynamicObjectCollection("qtsfentity").get(0);
        assertEquals(feeRow.getDynamicObject("zspm").getPkValue(), added.getDynamicObject("collectrate").getPkValue());
        assertEquals("season", added.getString("taxperiod"));
        assertEquals("0.03", added.getString("amountrate"));
        assertEquals("updated", row(fee).getString("updatestatus"));
        assertEquals("updated", row(stamp).getString("updatestatus"));
        // no stamp-duty rate of that name is in force: nothing to write
        assertEquals("nodata", row(unknown).getString("comparestatus"));
        assertEquals("without", row(unknown).getString("updatestatus"));
        QFilter[] ofOrg = {new QFilter("org.id", "=", org.getLong("id"))};
        // The fee version is number 1, enabled, and holds the written row. The stamp version holds
        // the rate named 品目008, not the one starting in 2099.
        DynamicObject feeVer = QueryServiceHelper.queryOne("tctb_tax_ver_qtsf", "ver,enable,entryentity.amountrate,entryentity.taxperiod", ofOrg);
        assertEquals(Arrays.asList(1L, "1", "0.03", "season"), Arrays.asList(feeVer.getLong("ver"), feeVer.getString("enable"),
                feeVer.getString("entryentity.amountrate"), feeVer.getString("entryentity.taxperiod")));
        DynamicObject stampVer = QueryServiceHelper.queryOne("tctb_tax_ver_yhs", "entryentity.taxrate.name,entryentity.period", ofOrg);
        assertEquals(Arrays.asList("品目008", "month"), Arrays.asList(stampVer.getString("entryentity.taxrate.name"), stampVer.getString("entryentity.period")));

        // Only the two written rows are compared again, and both now match their cards.
        new TaxtypeCardCompareConsumer().onMessage(message("", fee, stamp), "m5", false, acker);
        assertEquals("same", row(fee).getString("comparestatus"));
        assertEquals("same", row(stamp).getString("comparestatus"));
        // Acks accumulate across both consumers in call order.
        assertEquals(Arrays.asList("c3", "m5"), acker.acked);
    }

    @Test
    void stampItemOfTheCardWithoutRateInForceKeepsItsRate() {
        // Passing enable as the key only repeats enable 1. The card's stamp rate is a
        // tpo_tcsd_taxrateentry named 品目008 with no rate table behind it.
        card("yhs", "enable", "1");
        DynamicObject rate = Seed.obj("tpo_tcsd_taxrateentry", "name", "品目008");
        taxMain.getDynamicObjectCollection("yhsentity").addNew().set("taxrate", rate);
        Seed.save(taxMain);
        long stamp = verify("008", "month", "diff");

        // Convert is expected to keep that rate in the card and to mark the row without rather
        // than updated.
        new TaxtypeCardConvertConsumer().onMessage(message("", stamp), "c4", false, acker);

        DynamicObject kept = BusinessDataServiceHelper.loadSingle(taxMain.getPkValue(), "tctb_tax_main").getDynamicObjectCollection("yhsentity").get(0);
        assertEquals(rate.getPkValue(), kept.getDynamicObject("taxrate").getPkValue());
        assertEquals("without", row(stamp).getString("updatestatus"));
    }

    @Test
    void noTaxMainAcksMessage() {
        long jyffj = verify("019", "month", "diff");
        Store.delete("tctb_tax_main", Arrays.asList(taxMain.getPkValue()));

        new TaxtypeCardConvertConsumer().onMessage(message("", jyffj), "c2", false, acker);

        // A null updatestatus is mapped to an empty string, so the assert accepts the field either
        // missing or empty.
        assertEquals("", row(jyffj).getString("updatestatus") == null ? "" : row(jyffj).getString("updatestatus"));
        // The message is still acked: a missing tax main is not treated as an error by the convert
        // consumer either.
        assertEquals(Arrays.asList("c2"), acker.acked);
    }
}
