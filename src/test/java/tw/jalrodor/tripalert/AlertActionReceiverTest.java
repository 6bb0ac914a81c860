/*
 * Robolectric tests that post one initial alert, id 7, for a Zhongli pickup and then use its
 * controls: the report button, the navigate action and the content intent. Setup adds the history
 * entry before posting, so the report has an entry to mark.
 */
package tw.jalrodor.tripalert;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tw.jalrodor.tripalert.core.OrderParser;
import tw.jalrodor.tripalert.core.ParsedOrder;
import tw.jalrodor.tripalert.core.QuickEstimator;

@RunWith(RobolectricTestRunner.class)
public class AlertActionReceiverTest {
    private Application app;
    private Notification alert;

    @Before
    public void setUp() throws Exception {
        // Run first in every test, before any store or notification is touched.
        Chat.newProcess();
        app = RuntimeEnvironment.getApplication();
        ParsedOrder order = OrderParser.parse("上車：桃園市中壢區中正路100號\n下車：台北車站");
        NotificationPayload payload = new NotificationPayload(
                "chat-key", System.currentTimeMillis(), "桃園派車群", "王大明 即時3預約1", order.getRawText(), false);
        HistoryStore.add(app, payload, order, "quick", 1125, Double.NaN, 0.7, 4, 7);
        AlertNotifier.postInitial(app, 7, payload, order,
                QuickEstimator.estimate(order, 1.3, 100, 25), 0.7, 4, false, new AppSettings(app));
        alert = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7);
    }

    @Test
    public void reportButtonRecordsTheEtaAndCopiesIt() {
        View view = alert.contentView.apply(app, new FrameLayout(app));
        // Expects the sender's dispatch counter to be dropped and the pickup shortened to its
        // district, giving "@王大明 中壢15".
        view.findViewById(R.id.notification_report_15).performClick();
        // Idling the main looper delivers the broadcast to AlertActionReceiver before the checks
        // run.
        shadowOf(Looper.getMainLooper()).idle();

        HistoryStore.Entry report = HistoryStore.recentReports(app, 1, 0).get(0);
        assertEquals("@王大明 中壢15", report.myReport);
        assertEquals("桃園派車群", report.group);
        assertEquals("@王大明 中壢15", app.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void navigateActionOpensMapsAtThePickup() throws Exception {
        // The first action is navigate; the expected query is the full pickup line, decoded back
        // from the encoded URI.
        alert.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent maps = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("geo:0,0?q=桃園市中壢區中正路100號", Uri.decode(maps.getData().toString()));
    }

    @Test
    public void openSourceWithoutAKeptChatSaysSo() throws Exception {
        // The listener never saw a chat notification with key "chat-key", so no intent is kept and
        // the toast is expected.
        alert.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("無法開啟來源聊天室", ShadowToast.getTextOfLatestToast());
    }
}
