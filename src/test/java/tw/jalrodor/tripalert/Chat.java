package tw.jalrodor.tripalert;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import java.lang.reflect.Field;
import java.util.Map;

/** Test support: chat notifications as another app posts them, and a fresh process's state. */
final class Chat {
    private Chat() {
    }

    static StatusBarNotification message(Context context, String key, String group, String sender, String text) {
        PendingIntent open = PendingIntent.getActivity(context, key.hashCode(),
                new Intent("chat.OPEN").putExtra("chat", group), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, "chat")
                .setContentTitle(sender)
                .setContentText(text)
                .setSubText(group)
                .setContentIntent(open)
                .build();
        return new StatusBarNotification("com.example.chat", "com.example.chat", key.hashCode(), key,
                1000, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /** The stores keep process-wide caches; each test starts as a new process would. */
    static void newProcess() throws ReflectiveOperationException {
        set(HistoryStore.class, "liveItemsCache", null);
        set(HistoryStore.class, "liveItemsCacheLoaded", false);
        set(HistoryStore.class, "recentOrderKeysLoaded", false);
        ((Map<?, ?>) get(HistoryStore.class, "RECENT_ORDER_KEYS")).clear();
        ((Map<?, ?>) get(AlertNotifier.class, "RECENT_SOUNDS")).clear();
    }

    private static Object get(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
