/*
 * Supplies the inputs a host device would give the app: a chat notification posted by another
 * package, a last GPS fix with fine-location permission granted, and a reset of static state in
 * HistoryStore and AlertNotifier. The message and GPS helpers do not depend on each other.
 * newProcess must run before a test touches the stores, because those static caches otherwise
 * carry over between tests in the same JVM.
 */
package tw.jalrodor.tripalert;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Plays the Android host for tests and the start: another app's chat notifications, the phone's
 * GPS fix, and the fresh state of a new process.
 */
final class Chat {
    private Chat() {
    }

    /**
     * The key's hashCode is both the PendingIntent request code and the notification id, so two
     * messages with the same key share both. The content intent has action chat.OPEN and carries
     * the group as its "chat" extra; a listener test sends it and checks that action.
     */
    static StatusBarNotification message(Context context, String key, String group, String sender, String text) {
        PendingIntent open = PendingIntent.getActivity(context, key.hashCode(),
                new Intent("chat.OPEN").putExtra("chat", group), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, "chat")
                .setContentTitle(sender)
                .setContentText(text)
                .setSubText(group)
                .setContentIntent(open)
                .build();
        // The key is also the notification tag, and the post time is the current clock. Package
        // and op package are both com.example.chat, so the app sees the notification as another
        // app's.
        return new StatusBarNotification("com.example.chat", "com.example.chat", key.hashCode(), key,
                1000, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /** The phone's last GPS fix, with the location permission granted. */
    static void gpsFix(Application app, double lat, double lon) {
        // Permission is granted before the fix is simulated, so an app-side fine-location check
        // passes when it reads the fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation on the shadow LocationManager makes this fix the last known GPS
        // location.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    /** The stores keep process-wide caches; each test starts as a new process would. */
    static void newProcess() throws ReflectiveOperationException {
        set(HistoryStore.class, "liveItemsCache", null);
        set(HistoryStore.class, "liveItemsCacheLoaded", false);
        set(HistoryStore.class, "recentOrderKeysLoaded", false);
        ((Map<?, ?>) get(HistoryStore.class, "RECENT_ORDER_KEYS")).clear();
        ((Map<?, ?>) get(AlertNotifier.class, "RECENT_SOUNDS")).clear();
    }

    /**
     * Reads a static field, hence the null receiver; setAccessible reaches private fields, and a
     * renamed field throws NoSuchFieldException.
     */
    private static Object get(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Writes a static field the same way as get, so the same name rules apply.
     */
    private static void set(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
