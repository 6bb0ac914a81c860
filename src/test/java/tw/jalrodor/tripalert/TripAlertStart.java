package tw.jalrodor.tripalert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, the host here (README): Android starts the listener and
 * hands it one chat notification (-Dgroup, -Dsender, -Dtext); the phone's last GPS fix is in
 * Zhongli. Prints what the app posted and its live cards. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class TripAlertStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Chat.gpsFix(app, 24.9570, 121.2250);

        TripNotificationListener listener = Robolectric.buildService(TripNotificationListener.class).create().get();
        listener.onNotificationPosted(Chat.message(app, "start",
                System.getProperty("group", "桃園派車群"),
                System.getProperty("sender", "車隊調度 即時3預約1"),
                System.getProperty("text", "即時單\n上車：中壢中正路100號\n下車：台北車站")));
        long deadline = System.currentTimeMillis() + 15_000L;
        while (System.currentTimeMillis() < deadline && HistoryStore.active(app, 0).stream()
                .anyMatch(card -> !"final".equals(card.state))) {
            Thread.sleep(50L);
        }

        for (Notification alert : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            View view = alert.bigContentView.apply(app, new FrameLayout(app));
            System.out.println("== " + alert.extras.getString(Notification.EXTRA_TITLE) + "\n"
                    + ((TextView) view.findViewById(R.id.notification_alert_body)).getText());
        }
        for (HistoryStore.Entry card : HistoryStore.active(app, 0)) {
            System.out.println("-- card " + card.state + "  $" + card.fare + "  pickup " + card.pickupKm + " km, "
                    + card.pickupMinutes + " min\n   " + card.pickup + " → " + card.dropoff + "\n   " + card.group
                    + " / " + card.sender);
        }
    }
}
