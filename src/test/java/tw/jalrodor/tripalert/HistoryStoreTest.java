/*
 * Drives HistoryStore directly through its static API, covering the whole life of a card. A card
 * is created from a parsed order, merged with duplicates, dismissed, claimed, reported, and then
 * booked, completed, backed up and restored. Each test first resets the store's static caches with
 * Chat.newProcess and then uses the Robolectric application, whose preferences start empty. Cards
 * come from the add helper, which parses the text and records it with fixed fare 500 and 10 km.
 * Notifications come from post, whose key is group plus sender. This lets markMyReport address a
 * card by that same concatenated key.
 */
package tw.jalrodor.tripalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.jalrodor.tripalert.HistoryStore.Entry;
import tw.jalrodor.tripalert.core.OrderParser;
import tw.jalrodor.tripalert.core.ParsedOrder;

@RunWith(RobolectricTestRunner.class)
public class HistoryStoreTest {
    private static final String GROUP = "桃園派車群";
    private static final String DISPATCHER = "調度 即時2預約0";
    private static final String ZHONGLI = "上車：中壢中正路100號\n下車：台北車站";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, used to place entries on the previous day.
     */
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Static caches are reset before the application is fetched, so no card or recent key from
        // an earlier test leaks in.
        Chat.newProcess();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void oneLiveCardPerRouteKeepsTheDispatchersCopy() {
        add("北區群", "小王", ZHONGLI + "\n$900", 2);
        // Same pickup and dropoff as the first post but a different fare; only one card survives,
        // and it carries the dispatcher's name even though that post came second.
        add("南區群", DISPATCHER, ZHONGLI + "\n$950", 2);
        assertEquals(DISPATCHER, only().sender);

        String repost = ZHONGLI + "\n$990";
        // A third copy of the route with yet another fare is merged (true) and still does not
        // replace the dispatcher as sender.
        assertTrue(HistoryStore.mergePreferredDuplicate(app, post("東區群", "小李", repost), OrderParser.parse(repost)));
        assertEquals(DISPATCHER, only().sender);
    }

    @Test
    public void dismissedCardIsHiddenAndItsOrderSuppressed() {
        String id = add(GROUP, DISPATCHER, ZHONGLI, 2);
        String key = OrderParser.parse(ZHONGLI).stableKey();
        // The summary shows the pickup and dropoff with arrow prefixes on separate lines.
        assertTrue(HistoryStore.summaries(app, 5).get(0).contains("⬆ 中壢中正路100號\n⬇ 台北車站"));
        HistoryStore.dismiss(app, id);

        assertTrue(HistoryStore.isDismissed(app, id));
        assertTrue(HistoryStore.isOrderSuppressed(app, key));
        // Appending a fare changes the stable key, so suppression is tied to that exact order, not
        // to the route alone.
        assertFalse(HistoryStore.isOrderSuppressed(app, OrderParser.parse(ZHONGLI + "\n$1").stableKey()));
        assertTrue(HistoryStore.active(app, 0).isEmpty());
        // The dismissed order's key still counts as recent within ACTIVE_WINDOW_MS, so a repost of
        // it stays recognised.
        assertTrue(HistoryStore.hasRecentOrderKey(app, key, HistoryStore.ACTIVE_WINDOW_MS));
    }

    @Test
    public void displayLimitHidesFarCardsAndNewCardsOfUnknownDistanceLead() {
        // commit writes synchronously, so the 5 km display limit is in place before the first card
        // is added.
        app.getSharedPreferences(AppSettings.PREFS, Context.MODE_PRIVATE).edit()
                .putFloat(AppSettings.DISPLAY_MAX_PICKUP_KM, 5f).commit();
        // 8 km exceeds the 5 km limit, so this card is hidden from active().
        add(GROUP, DISPATCHER, "上車：中壢中華路5號", 8);
        add(GROUP, DISPATCHER, "上車：中壢中正路100號", 3);
        add(GROUP, DISPATCHER, "上車：平鎮中豐路1號", Double.NaN);

        List<Entry> cards = HistoryStore.active(app, 0);
        assertEquals(2, cards.size());
        assertEquals("平鎮中豐路1號", cards.get(0).pickup);
        // The NaN-distance card was added last and is listed first, ahead of the 3 km card.
        assertEquals("中壢中正路100號", cards.get(1).pickup);
    }

    @Test
    public void claimGoesToTheCardWhoseRegionItNamesAndKeepsTheBestEta() {
        add(GROUP, DISPATCHER, ZHONGLI, 2);
        add(GROUP, DISPATCHER, "上車：桃園市桃園區復興路1號\n下車：台北車站", 2);

        // The claim names 桃園, so it goes to the card whose pickup is in 桃園區 rather than the 中壢
        // card, and 8分 becomes 8 minutes.
        HistoryStore.ClaimUpdate claim = HistoryStore.markClaim(app, post(GROUP, "小李", "桃園 8分"));
        assertEquals("桃園市桃園區復興路1號", claim.pickup);
        assertEquals(8, claim.minutes);
        // Each null below means no card was updated by that post.
        assertNull(HistoryStore.markClaim(app, post(GROUP, "小張", "我接")));
        assertNull(HistoryStore.markClaim(app, post(GROUP, "小李", "桃園 8分")));
        // A payload with an empty group is not taken as a claim.
        assertNull(HistoryStore.markClaim(app, new NotificationPayload("dm", 1L, "", "小李", "桃園 2分", true)));
        assertEquals("小陳", HistoryStore.markClaim(app, post(GROUP, "小陳", "桃園5")).claimedBy);
        assertNull(HistoryStore.markClaim(app, post(GROUP, "小黃", "@調度 桃園9")));
        // Only two calls returned an update, yet the claim counts add up to three, so at least one
        // post that returned null was still counted.
        assertEquals(3, HistoryStore.active(app, 0).stream().mapToInt(card -> card.claimCount).sum());
    }

    @Test
    public void claimNamingTheSenderPicksThatSendersCardOverANewerOne() throws Exception {
        add(GROUP, "李四", "上車：中壢中華路5號\n下車：台北車站", 2);
        // The pause gives the second card a strictly later timestamp, so it is the newer of the
        // two.
        Thread.sleep(5L);
        add(GROUP, "王大明", ZHONGLI, 2);

        // The mention of 李四 wins over recency: the older 中華路 card is chosen.
        assertEquals("中壢中華路5號", HistoryStore.markClaim(app, post(GROUP, "小李", "@李四 中壢8")).pickup);
    }

    @Test
    public void reportsAreKeptByPeriodAndSummarisedForToday() {
        add(GROUP, DISPATCHER, ZHONGLI, 2);
        // The first argument matches the post key of the card added above (group plus sender).
        HistoryStore.markMyReport(app, GROUP + DISPATCHER, "中壢中正路100號", DISPATCHER, "@調度 中壢8");
        // The key "gone" matches no card, yet the report is still stored.
        HistoryStore.markMyReport(app, "gone", "平鎮中豐路1號", "小王", "@小王 平鎮10");
        long yesterday = System.currentTimeMillis() - DAY_MS;
        HistoryStore.addManualEntryAt(app, "TX-1", 12.5, 300, "", "", yesterday);

        // A span of one day covers only today's two reports; two days also pick up the manual
        // entry from yesterday.
        assertEquals(2, HistoryStore.recentReports(app, 1, 0).size());
        assertEquals("通知按鈕記錄", HistoryStore.recentReports(app, 1, 0).get(0).group);
        assertEquals(3, HistoryStore.recentReports(app, 2, 0).size());
        assertEquals("TX-1", HistoryStore.reportsBetween(app, yesterday, yesterday + 1, 0).get(0).sender);
        assertEquals(3, HistoryStore.historyStats(app).count);
        assertEquals(yesterday, HistoryStore.historyStats(app).earliestAt);
        HistoryStore.LedgerSummary today = HistoryStore.todaySummary(app);
        assertEquals(2, today.reportCount);
        assertEquals(2, today.pendingCount);
        // Only the report tied to a card carries system figures, so the totals are that card's 500
        // fare and 10 km.
        assertEquals(500, today.systemFare);
        assertEquals(10d, today.systemKm, 0d);
    }

    @Test
    public void reportPrefixAddsTheRoadOnlyWhereTheRegionIsAmbiguous() {
        add(GROUP, DISPATCHER, ZHONGLI, 2);
        // With one 中壢 card the region alone is enough.
        assertEquals("中壢", HistoryStore.reportPrefix(app, GROUP, DISPATCHER, "中壢中正路100號"));
        add(GROUP, DISPATCHER, "上車：中壢中華路5號", 2);
        // A second 中壢 card makes the region ambiguous, so the road name 中正 is appended.
        assertEquals("中壢中正", HistoryStore.reportPrefix(app, GROUP, DISPATCHER, "中壢中正路100號"));
        // For this group the prefix is the road alone, without the region.
        assertEquals("中正", HistoryStore.reportPrefix(app, "MOMO 車隊", DISPATCHER, "中壢中正路100號"));
    }

    @Test
    public void bookkeepingFollowsATripFromReportToCompletion() {
        String id = add(GROUP, DISPATCHER, ZHONGLI, 2);
        HistoryStore.markMyReport(app, GROUP + DISPATCHER, "中壢中正路100號", DISPATCHER, "@調度 中壢8");
        // Completing sets passengerOnAt to the report time and trims the note " 夜間 " to 夜間.
        HistoryStore.completeTrip(app, id, 31.5, 1100, " 夜間 ");

        Entry row = HistoryStore.recentReports(app, 1, 0).get(0);
        assertEquals("COMPLETED", row.tripStage);
        assertEquals(row.myReportAt, row.passengerOnAt);
        assertEquals(1100, row.income);
        assertEquals("夜間", row.tripNote);
        // markPassengerOn moves a completed trip back to ONBOARD.
        HistoryStore.markPassengerOn(app, id);
        assertEquals("ONBOARD", HistoryStore.recentReports(app, 1, 0).get(0).tripStage);

        // Moving the date to yesterday takes the row out of today's reports.
        HistoryStore.updateBookkeepingAndDate(app, id, 30, 1000, System.currentTimeMillis() - DAY_MS);
        assertTrue(HistoryStore.recentReports(app, 1, 0).isEmpty());
        // An order id that is only blank is not stored; the count of 1 after deleting id below
        // leaves just TX-2.
        HistoryStore.addManualEntry(app, " ", 5, 100, "", "");
        HistoryStore.addManualEntry(app, "TX-2", 5, 100, "", "");
        HistoryStore.updateBookkeeping(app, HistoryStore.recentReports(app, 1, 0).get(0).id, 6, 150);
        assertEquals(1, HistoryStore.todaySummary(app).bookedCount);
        // The update replaces the manual entry's 100 with 150, and that entry is the only one
        // booked today.
        assertEquals(150, HistoryStore.todaySummary(app).income);

        HistoryStore.deleteHistory(app, id);
        assertEquals(1, HistoryStore.historyStats(app).count);
    }

    @Test
    public void exportedBackupImportsOnceAndBadFilesChangeNothing() {
        HistoryStore.addManualEntry(app, "TX-1", 12.5, 300, "", "");
        String backup = HistoryStore.exportBackupJson(app);
        // Deleting the only row leaves the backup as the sole copy.
        HistoryStore.deleteHistory(app, HistoryStore.recentReports(app, 1, 0).get(0).id);

        assertEquals(1, HistoryStore.importBackupJson(app, backup).added);
        // Importing the same backup again adds nothing, so entries already present are skipped.
        assertEquals(0, HistoryStore.importBackupJson(app, backup).added);
        assertEquals("備份檔格式損壞，無法匯入", HistoryStore.importBackupJson(app, "{\"reports\": [").message);
        assertEquals("不是 TripAlert 歷史備份檔", HistoryStore.importBackupJson(app, "{}").message);
        // A row whose report text is blank counts as invalid rather than added.
        assertEquals(1, HistoryStore.importBackupJson(app, "[{\"myReport\": \" \"}]").invalid);
        // Of all the imports, only the first added a row.
        assertEquals(1, HistoryStore.historyStats(app).count);
    }

    @Test
    public void automaticBackupFileImportsBack() throws Exception {
        HistoryStore.addManualEntry(app, "TX-1", 12.5, 300, "", "");
        File file = new File(app.getExternalFilesDir(null), "tripalert_auto_backup.json");
        long deadline = System.currentTimeMillis() + 5_000L;
        // The automatic backup may be written after addManualEntry returns, so the loop polls for
        // up to five seconds for the file to contain the entry.
        while (!(file.exists() && read(file).contains("TX-1")) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20L);
        }
        HistoryStore.deleteHistory(app, HistoryStore.recentReports(app, 1, 0).get(0).id);

        assertEquals(1, HistoryStore.importBackupJson(app, read(file)).added);
    }

    @Test
    public void legacyHistoryIsRecoveredOnce() {
        // Legacy history sits in a separate preferences file under its own key.
        app.getSharedPreferences("trip_history", Context.MODE_PRIVATE).edit()
                .putString("permanent_reports_v2", "[{\"id\": \"old-1\", \"myReport\": \"中壢8\", \"myReportAt\": 123}]")
                .commit();

        assertEquals(1, HistoryStore.recoverLegacyHistory(app));
        // A second recovery finds nothing new.
        assertEquals(0, HistoryStore.recoverLegacyHistory(app));
        // The recovered row keeps its original report time of 123.
        assertEquals(123L, HistoryStore.historyStats(app).earliestAt);
    }

    private String add(String group, String sender, String text, double pickupKm) {
        ParsedOrder order = OrderParser.parse(text);
        // Returns the new card's id; fare 500 and 10 km are fixed here, and only the pickup
        // distance varies per test.
        return HistoryStore.add(app, post(group, sender, text), order, "quick", 500, 10, pickupKm, 5, 1);
    }

    private static NotificationPayload post(String group, String sender, String text) {
        // The key is group plus sender, so the same pair always yields the same key.
        return new NotificationPayload(group + sender, System.currentTimeMillis(), group, sender, text, false);
    }

    /**
     * Asserts that exactly one card is live and returns it.
     */
    private Entry only() {
        List<Entry> cards = HistoryStore.active(app, 0);
        assertEquals(1, cards.size());
        return cards.get(0);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
