/*
 * Runs TripNotificationListener as Android would, from a posted chat notification to the alerts it
 * posts and the cards it stores. Each test resets static caches, places the GPS fix near 中壢 and
 * creates the service through Robolectric. Estimation finishes after onNotificationPosted returns,
 * so tests poll HistoryStore until the first live card reaches state "final". The posted
 * notification and its expanded view are then inspected, along with the tones played. The geocoder
 * test replaces the lookup result through the listener's geocoder field, so pickup distance comes
 * from a real coordinate rather than a district centre.
 */
package tw.jalrodor.tripalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.location.Address;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class TripNotificationListenerTest {
    private static final String TRIP = "即時單\n上車：中壢中正路100號\n下車：台北車站";
    private static final String DISPATCHER = "車隊調度 即時3預約1";

    private Application app;
    private TripNotificationListener listener;

    @Before
    public void setUp() throws Exception {
        Chat.newProcess();
        app = RuntimeEnvironment.getApplication();
        // The fix lies near 中壢, so the district-centre pickup is close and the trip sounds.
        Chat.gpsFix(app, 24.95, 121.22);
        listener = Robolectric.buildService(TripNotificationListener.class).create().get();
    }

    @Test
    public void fatNearTripAlertsThenFinalisesOnDistrictCentresWithOneTone() throws Exception {
        StatusBarNotification chat = Chat.message(app, "a", "桃園派車群", DISPATCHER, TRIP);
        listener.onNotificationPosted(chat);
        // Estimation runs after onNotificationPosted returns, so the test waits for the final
        // state.
        HistoryStore.Entry card = awaitFinal();

        // 中壢區 → 台北車站 is 31.2 km straight, 41 km by the route factor: 100 + 41 × 25.
        assertEquals(1125, card.fare);
        // The pickup is four minutes away from the GPS fix.
        assertEquals(4, card.pickupMinutes);
        Notification alert = posted();
        assertEquals("⚡ 即時・1000+ 超肥近單・約 $1125・接駕4分",
                alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("trip_super_1000_v3", alert.getChannelId());
        // Both endpoints resolved only to district centres, and the body says so.
        assertTrue(body(alert).contains("⚠ 地址只定位到行政區中心"));
        // Exactly one tone is played for the alert.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

        // Posting the same notification again adds no card and plays no second tone.
        listener.onNotificationPosted(chat);
        assertEquals(1, HistoryStore.active(app, 0).size());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void geocodedPickupGivesTheDistanceFromTheDriver() throws Exception {
        Address taipei = new Address(Locale.TAIWAN);
        taipei.setLatitude(25.0478);
        taipei.setLongitude(121.5170);
        // Every geocoder lookup now returns the Taipei coordinate, so the pickup is about 32 km
        // from the fix.
        shadowOf(listener.geocoder).setFromLocation(Collections.singletonList(taipei));
        listener.onNotificationPosted(Chat.message(app, "a", "桃園派車群", DISPATCHER, TRIP));
        HistoryStore.Entry card = awaitFinal();

        assertEquals(32d, card.pickupKm, 1d);
        assertFalse(body(posted()).contains("行政區中心"));
        // A pickup this far does not sound, so the title ends with the muted suffix.
        assertTrue(posted().extras.getString(Notification.EXTRA_TITLE).endsWith("（靜音）"));
    }

    @Test
    public void claimReplyMarksTheLiveCardAndPostsNothing() throws Exception {
        listener.onNotificationPosted(Chat.message(app, "a", "桃園派車群", DISPATCHER, TRIP));
        awaitFinal();
        // This reply mentions the dispatcher and names the region with 8 minutes.
        listener.onNotificationPosted(Chat.message(app, "b", "桃園派車群", "小李", "@車隊調度 中壢8"));

        List<HistoryStore.Entry> cards = HistoryStore.active(app, 0);
        assertEquals(1, cards.size());
        assertEquals("小李", cards.get(0).claimBy);
        assertEquals(8, cards.get(0).claimMinutes);
        // The claim adds no notification; the trip alert is still the only one.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void openSourceFromTheAlertOpensTheChat() throws Exception {
        listener.onNotificationPosted(Chat.message(app, "a", "桃園派車群", DISPATCHER, TRIP));
        awaitFinal();
        posted().contentIntent.send();
        // Sending the PendingIntent queues the start on the main looper; idling runs it so the
        // started activity can be read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("chat.OPEN", shadowOf(app).getNextStartedActivity().getAction());
    }

    /**
     * Polls every 20 ms for up to 10 s and returns the first live card once it is final.
     */
    private HistoryStore.Entry awaitFinal() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000L;
        while (System.currentTimeMillis() < deadline) {
            List<HistoryStore.Entry> cards = HistoryStore.active(app, 0);
            if (!cards.isEmpty() && "final".equals(cards.get(0).state)) return cards.get(0);
            Thread.sleep(20L);
        }
        // fail throws, so the null return is never reached.
        fail("no final alert");
        return null;
    }

    private Notification posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    }

    private static String body(Notification alert) {
        Application app = RuntimeEnvironment.getApplication();
        View view = alert.bigContentView.apply(app, new FrameLayout(app));
        return ((TextView) view.findViewById(R.id.notification_alert_body)).getText().toString();
    }
}
