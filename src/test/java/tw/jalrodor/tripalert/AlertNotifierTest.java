/*
 * Robolectric tests of AlertNotifier covering three cases: a sounding initial alert, the initial
 * alert of a scheduled order, and two final alerts that stay silent. Each test checks the channel,
 * the title, the inflated layout views and the tones recorded by ShadowToneGenerator. The settings
 * are defaults, so the thresholds are 400 and 1000 and the pickup limit is 15 minutes.
 */
package tw.jalrodor.tripalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

import tw.jalrodor.tripalert.core.OrderParser;
import tw.jalrodor.tripalert.core.ParsedOrder;
import tw.jalrodor.tripalert.core.QuickEstimator;

@RunWith(RobolectricTestRunner.class)
public class AlertNotifierTest {
    private Application app;
    private AppSettings settings;

    @Before
    public void setUp() throws Exception {
        Chat.newProcess();
        app = RuntimeEnvironment.getApplication();
        settings = new AppSettings(app);
    }

    @Test
    public void fatNearTripPostsASoundingAlertWithTheAppsOwnLayout() {
        ParsedOrder order = OrderParser.parse("上車：中壢中正路100號\n下車：桃園市桃園區中正路1號");
        // A pickup of 0.7 km and 4 minutes with shouldSound true; the call is expected to return
        // true, meaning a tone played.
        assertTrue(AlertNotifier.postInitial(app, 3, payload(order), order,
                QuickEstimator.estimate(order, 1.3, 100, 25), 0.7, 4, true, settings));

        Notification alert = alert(3);
        // The channel id carries the default fat threshold of 400.
        assertEquals("trip_fat_400_v3", alert.getChannelId());
        assertEquals("⚡ 即時・400+ 近單・$400・接駕約4分", alert.extras.getString(Notification.EXTRA_TITLE));
        View view = alert.contentView.apply(app, new FrameLayout(app));
        // The body puts the pickup after ⬆ and the dropoff after ⬇, one per line.
        assertEquals("⬆ 中壢中正路100號\n⬇ 桃園市桃園區中正路1號", text(view, R.id.notification_alert_body));
        assertEquals("10分", text(view, R.id.notification_report_10));
        assertEquals("20分", text(view, R.id.notification_report_20));
        assertEquals(View.VISIBLE, view.findViewById(R.id.notification_navigate).getVisibility());
        // Exactly one tone, matching the single play for one sounding alert.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void reservationButtonsReportLateness() {
        // A scheduled order with no dropoff, an unknown pickup distance (NaN) and unknown minutes
        // (-1).
        ParsedOrder order = OrderParser.parse("預約 18:30\n上車：中壢中正路100號");
        AlertNotifier.postInitial(app, 4, payload(order), order,
                QuickEstimator.estimate(order, 1.3, 100, 25), Double.NaN, -1, false, settings);

        View view = alert(4).bigContentView.apply(app, new FrameLayout(app));
        // "18:30" is the SCHEDULE capture; a reservation gets a 🕒 title instead of the ⚡ one.
        assertEquals("🕒 預約 18:30・新車趟・快速判斷中（靜音）", text(view, R.id.notification_alert_title));
        assertTrue(text(view, R.id.notification_alert_body).contains("此單只有上車點"));
        // For a reservation the report buttons give lateness labels rather than minutes.
        assertEquals("準", text(view, R.id.notification_report_10));
        assertEquals("晚10", text(view, R.id.notification_report_20));
    }

    @Test
    public void fatTripFarOrOfUnknownTimeStaysSilent() {
        ParsedOrder order = OrderParser.parse("上車：中壢中正路100號\n下車：台北車站");
        // A fare of 1125 passes even the 1000 super-fat threshold, yet 42 minutes exceeds the
        // 15-minute limit. By AlertDecision's rule neither this alert nor id 6, with -1 minutes,
        // qualifies to sound.
        AlertNotifier.postFinal(app, 5, payload(order),
                new TripResult(order, 1125, 31.2, 25, 42, false, false, false), false, settings);
        AlertNotifier.postFinal(app, 6, payload(order),
                new TripResult(order, 1125, 31.2, Double.NaN, -1, false, false, false), false, settings);

        assertEquals("trip_all_silent_v2", alert(5).getChannelId());
        // The silent title still names the fare and the pickup time, and ends with （靜音）.
        assertEquals("⚡ 即時・肥單・約 $1125・接駕42分（靜音）", alert(5).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("⚡ 即時・肥單・約 $1125・接駕未知（靜音）", alert(6).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(text(alert(6).bigContentView.apply(app, new FrameLayout(app)), R.id.notification_alert_body)
                .contains("接駕時間：無法判定，維持靜音"));
        // Both alerts were posted with soundedAlready false, and no tone is expected from either.
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
    }

    private static NotificationPayload payload(ParsedOrder order) {
        // This sender has no dispatch counter, so GroupPriority would rank it 1.
        return new NotificationPayload("k", System.currentTimeMillis(), "桃園派車群", "王大明", order.getRawText(), false);
    }

    private Notification alert(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
