/*
 * Posts a trip alert in two passes under one notification id: postInitial shows a first
 * notification from a quick fare estimate, and postFinal reposts it once a full TripResult is
 * known. Each pass recreates the channels, sorts the fare into a band using the thresholds from
 * settings, and picks either a sounding or a silent channel. It then builds a title and a
 * multi-line body and passes them to baseBuilder and applyVisualStyle, which attach custom compact
 * and expanded views whose buttons broadcast to AlertActionReceiver. Sound is rationed per id
 * through the shared RECENT_SOUNDS map, and postFinal takes soundedAlready from the caller so the
 * initial alert is not repeated.
 */
package tw.jalrodor.tripalert;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import tw.jalrodor.tripalert.core.AlertDecision;
import tw.jalrodor.tripalert.core.FareCalculator;
import tw.jalrodor.tripalert.core.ParsedOrder;
import tw.jalrodor.tripalert.core.QuickEstimate;

public final class AlertNotifier {
    /**
     * Android fixes a channel's sound and vibration once the channel exists, so changed behaviour
     * needs a new id; createChannels deletes the other ids it lists by name.
     */
    private static final String CHANNEL_SILENT = "trip_all_silent_v2";
    private static final String CHANNEL_FAT = "trip_fat_400_v3";
    private static final String CHANNEL_SUPER = "trip_super_1000_v3";
    private static final String GROUP_KEY = "tw.jalrodor.tripalert.TRIPS";
    /**
     * Five minutes, in milliseconds: how long a claimed sound blocks another sound for the same
     * id.
     */
    private static final long SOUND_MEMORY_MS = 5 * 60 * 1000L;
    /**
     * Maps a notification id to the time its sound was last claimed. It is read and written only
     * inside claimSound under the class lock, and expired entries are pruned there on every call.
     */
    private static final Map<Integer, Long> RECENT_SOUNDS = new LinkedHashMap<>();

    private AlertNotifier() {
    }

    /**
     * Runs before every post. For an id that already exists, createNotificationChannel does not
     * replace the user's sound, vibration or importance settings, so calling it repeatedly is
     * cheap and keeps those settings.
     */
    public static void createChannels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.deleteNotificationChannel("trip_new_v1");
        manager.deleteNotificationChannel("trip_fat_v1");
        manager.deleteNotificationChannel("trip_pending_quiet_v1");
        manager.deleteNotificationChannel("trip_fat_400_v2");
        manager.deleteNotificationChannel("trip_super_1000_v2");

        NotificationChannel silent = new NotificationChannel(
                CHANNEL_SILENT,
                "所有車趟（靜音）",
                NotificationManager.IMPORTANCE_HIGH
        );
        silent.setDescription("每筆車趟都顯示，但完全沒有聲音與震動");
        // IMPORTANCE_HIGH still allows heads-up display, but with no sound and vibration off, this
        // channel only shows the notification.
        silent.setSound(null, null);
        silent.enableVibration(false);
        silent.enableLights(false);

        NotificationChannel fat = new NotificationChannel(
                CHANNEL_FAT,
                "400+ 近單（聲音）",
                NotificationManager.IMPORTANCE_HIGH
        );
        fat.setDescription("車資達第一級門檻且接駕時間在設定範圍內");
        fat.enableVibration(true);
        fat.setVibrationPattern(new long[]{0, 260, 80, 300});
        fat.enableLights(true);
        fat.setLightColor(Color.rgb(255, 112, 24));
        // The sounding channels have no channel sound; what the user hears comes from
        // DistinctAlertSound.play after notify, and the channel adds only vibration and lights.
        fat.setSound(null, null);

        NotificationChannel superFat = new NotificationChannel(
                CHANNEL_SUPER,
                "1000+ 超肥近單（強提醒）",
                NotificationManager.IMPORTANCE_HIGH
        );
        superFat.setDescription("車資達第二級門檻且接駕時間在設定範圍內");
        superFat.enableVibration(true);
        superFat.setVibrationPattern(new long[]{0, 320, 90, 320, 90, 750});
        superFat.enableLights(true);
        superFat.setLightColor(Color.RED);
        superFat.setSound(null, null);

        manager.createNotificationChannel(silent);
        manager.createNotificationChannel(fat);
        manager.createNotificationChannel(superFat);
    }

    /**
     * Returns shouldSound, not allowSound, so the caller learns whether the order qualified even
     * when claimSound suppressed a repeat sound. A negative pickupMinutes means unknown, and
     * pickupKm is used only for the group sort key.
     */
    public static boolean postInitial(
            Context context,
            int id,
            NotificationPayload payload,
            ParsedOrder order,
            QuickEstimate quick,
            double pickupKm,
            int pickupMinutes,
            boolean shouldSound,
            AppSettings settings
    ) {
        createChannels(context);
        // Short-circuit: claimSound runs only when sound is wanted, so a silent post does not use
        // up the id's claim for the sound window.
        boolean allowSound = shouldSound && claimSound(id);
        // With no estimate the band is forced to NORMAL, so unestimated orders never get alert
        // colours or an alert background.
        FareCalculator.Band band = quick.hasEstimate()
                ? FareCalculator.band(
                quick.estimatedFare,
                settings.fatThreshold(),
                settings.superFatThreshold()
        )
                : FareCalculator.Band.NORMAL;
        // The channel follows allowSound: a repeat within the sound window may post anew when the
        // earlier alert was tapped or dismissed, and setOnlyAlertOnce would not stop its vibration.
        String channel = allowSound ? soundChannel(band) : CHANNEL_SILENT;
        String title = timingPrefix(order) + initialTitle(quick, band, pickupMinutes, shouldSound, settings);
        String detail = routeText(order);

        StringBuilder body = new StringBuilder(detail);
        // The branches are checked in order, so a district-centroid estimate wins over the dropoff
        // checks. Its km is rounded up before formatting, for example 12.3 becomes 13.0 and prints
        // as "13".
        if (quick.source == QuickEstimate.Source.DISTRICT_CENTROID) {
            body.append(String.format(
                    Locale.TAIWAN,
                    "\n行政區快速粗估：直線 %.0f km／約 $%d",
                    Math.ceil(quick.straightLineKm),
                    quick.estimatedFare
            ));
        } else if (!order.hasDropoff()) {
            body.append("\n此單只有上車點：僅計算接駕距離，不估車資");
        } else if (order.hasDropoff() && !order.hasReliableDropoff()) {
            body.append("\n⚠ 目的地只有簡稱，為避免誤判肥單，暫不估車資");
        } else {
            body.append("\n地址與車資正在背景補算");
        }
        if (order.getExplicitFare() != null) {
            body.append("\n原單報價：$").append(order.getExplicitFare()).append("（僅供參考）");
        }
        // A negative value means the pickup time is unknown, and the line is left out.
        if (pickupMinutes >= 0) {
            body.append("\n接駕：約 ").append(pickupMinutes).append(" 分鐘（快速估算）");
        }
        if (!shouldSound) {
            body.append("\n🔇 目前僅顯示，不發出聲音或震動");
        }
        appendSource(body, payload);

        // A reservation's colour takes precedence over the band colour; the default accent is used
        // when there is no estimate or the band is NORMAL.
        Notification.Builder builder = baseBuilder(context, channel, id, payload, order, title, detail, pickupKm)
                .setColor(order.isReservation()
                        ? Color.rgb(76, 165, 202)
                        : quick.hasEstimate() && band != FareCalculator.Band.NORMAL
                        ? alertColor(band)
                        : Color.rgb(11, 122, 83))
                .setOnlyAlertOnce(!allowSound);
        // Passes the same band rule as the colour above, so the custom views and the accent colour
        // agree.
        applyVisualStyle(
                context,
                builder,
                title,
                detail,
                body.toString(),
                quick.hasEstimate() ? band : FareCalculator.Band.NORMAL,
                id,
                payload,
                order
        );
        // The notification is posted before the sound plays, so the visible alert and the sound
        // arrive together.
        context.getSystemService(NotificationManager.class).notify(id, builder.build());

        if (allowSound) {
            DistinctAlertSound.play(settings.fatSoundStyle());
        }
        return shouldSound;
    }

    /**
     * Sound is decided again from the final fare and pickup minutes with AlertDecision. It plays
     * only if it did not already sound for this trip and claimSound grants the id a new slot.
     */
    public static void postFinal(
            Context context,
            int id,
            NotificationPayload payload,
            TripResult result,
            boolean soundedAlready,
            AppSettings settings
    ) {
        createChannels(context);
        FareCalculator.Band band = result.fare >= 0
                ? FareCalculator.band(result.fare, settings.fatThreshold(), settings.superFatThreshold())
                : FareCalculator.Band.NORMAL;
        boolean shouldSound = AlertDecision.shouldSound(
                result.fare,
                settings.fatThreshold(),
                result.pickupMinutes,
                settings.maxPickupMinutes()
        );
        boolean allowSound = shouldSound && !soundedAlready && claimSound(id);
        // Unlike postInitial, the channel follows shouldSound, so a qualifying order stays on its
        // sounding channel even when this pass plays no sound.
        String channel = shouldSound ? soundChannel(band) : CHANNEL_SILENT;
        String title = timingPrefix(result.order) + finalTitle(result, band, shouldSound, settings);
        String detail = routeText(result.order);

        StringBuilder body = new StringBuilder(detail);
        // NaN marks an unknown distance. Known distances are rounded up, for example 4.2 km prints
        // as "5 km", and the suffix tells whether they are road or straight-line distances.
        if (!Double.isNaN(result.pickupKm)) {
            body.append(String.format(Locale.TAIWAN, "\n你 → 上車：%.0f km%s", Math.ceil(result.pickupKm), result.roadDistances ? "（道路）" : "（直線）"));
        }
        if (result.pickupMinutes >= 0) {
            body.append("\n接駕：約 ").append(result.pickupMinutes).append(" 分鐘")
                    .append(result.trafficAware ? "（即時路況）" : "（距離推估）");
        } else {
            body.append("\n接駕時間：無法判定，維持靜音");
        }
        if (!Double.isNaN(result.tripKm)) {
            body.append(String.format(Locale.TAIWAN, "\n上車 → 下車：%.0f km%s", Math.ceil(result.tripKm), result.roadDistances ? "（道路）" : "（直線）"));
        }
        // A negative fare means no fare was computed; the two dropoff notes below only appear in
        // that case.
        if (result.fare >= 0) {
            body.append("\n系統估價：$").append(result.fare).append("（基本費＋整公里無條件進位計價）");
        }
        if (result.order.getExplicitFare() != null) {
            body.append("\n原單報價：$").append(result.order.getExplicitFare()).append("（僅供參考）");
        }
        if (result.fare < 0 && result.order.hasDropoff() && !result.order.hasReliableDropoff()) {
            body.append("\n⚠ 目的地只有簡稱，暫不定位或估車資");
        } else if (result.fare < 0 && !result.order.hasDropoff()) {
            body.append("\n此單只有上車點：僅計算接駕距離，不估車資");
        }
        if (result.coarse) {
            body.append("\n⚠ 地址只定位到行政區中心，請以導航為準");
        }
        if (!shouldSound) {
            body.append("\n🔇 未同時符合車資與接駕時間，僅顯示通知");
        }
        appendSource(body, payload);

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The old entry is removed in two cases: when this pass will sound, so the repost arrives
        // as a fresh alert rather than a quiet update, and when an earlier sound no longer
        // applies, so the repost moves to the silent channel.
        if (allowSound || (soundedAlready && !shouldSound)) {
            manager.cancel(id); // remove the earlier notification before reposting
        }

        Notification.Builder builder = baseBuilder(context, channel, id, payload, result.order, title, detail, result.pickupKm)
                .setColor(result.order.isReservation()
                        ? Color.rgb(76, 165, 202)
                        : result.fare >= settings.fatThreshold() ? alertColor(band) : Color.rgb(11, 122, 83))
                .setOnlyAlertOnce(!allowSound);
        applyVisualStyle(
                context,
                builder,
                title,
                detail,
                body.toString(),
                result.fare >= settings.fatThreshold() ? band : FareCalculator.Band.NORMAL,
                id,
                payload,
                result.order
        );
        manager.notify(id, builder.build());

        if (allowSound) {
            DistinctAlertSound.play(settings.fatSoundStyle());
        }
    }

    /**
     * Colours follow a fixed priority: a reservation first, then a non-NORMAL band, then the
     * default. The compact and expanded layouts get identical colours and buttons, and only the
     * body text differs.
     */
    private static void applyVisualStyle(
            Context context,
            Notification.Builder builder,
            String title,
            String compactText,
            String expandedText,
            FareCalculator.Band band,
            int id,
            NotificationPayload payload,
            ParsedOrder order
    ) {
        boolean alert = band != FareCalculator.Band.NORMAL;
        boolean reservation = order.isReservation();
        int background = reservation ? 0xFF092531
                : alert ? alertBackground(band) : 0xFF121B18;
        int button = reservation ? 0xFF13799B : alert ? Color.WHITE : 0xFF007858;
        int buttonText = reservation ? Color.WHITE : alert ? 0xFFA01414 : Color.WHITE;

        RemoteViews compact = alertView(
                context,
                R.layout.notification_fat_compact,
                title,
                compactText,
                background,
                Color.WHITE,
                button,
                buttonText,
                id,
                payload,
                order
        );
        RemoteViews expanded = alertView(
                context,
                R.layout.notification_fat_expanded,
                title,
                expandedText,
                background,
                Color.WHITE,
                button,
                buttonText,
                id,
                payload,
                order
        );

        // DecoratedCustomViewStyle keeps the system header and action row around the custom views;
        // the compact view doubles as the heads-up view.
        builder.setStyle(new Notification.DecoratedCustomViewStyle())
                .setCustomContentView(compact)
                .setCustomBigContentView(expanded)
                .setCustomHeadsUpContentView(compact);
    }

    /**
     * Both layouts must contain every view id set here. The navigate button is hidden when there
     * is no pickup, because its intent needs the pickup address.
     */
    private static RemoteViews alertView(
            Context context,
            int layout,
            String title,
            String body,
            int background,
            int foreground,
            int button,
            int buttonText,
            int id,
            NotificationPayload payload,
            ParsedOrder order
    ) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        views.setInt(R.id.notification_alert_root, "setBackgroundColor", background);
        views.setTextViewText(R.id.notification_alert_title, title);
        views.setTextViewText(R.id.notification_alert_body, body);
        views.setTextColor(R.id.notification_alert_title, foreground);
        views.setTextColor(R.id.notification_alert_body, foreground);

        boolean reservation = order.isReservation();
        // For reservations the three buttons switch to reservation labels. The suffix is sent as
        // an extra and also goes into the request code, so each button keeps its own
        // PendingIntent.
        bindReportButton(context, views, R.id.notification_report_10, id, payload, order,
                reservation ? "準" : "10分", reservation ? "準" : "10", button, buttonText);
        bindReportButton(context, views, R.id.notification_report_15, id, payload, order,
                reservation ? "晚5" : "15分", reservation ? "晚5" : "15", button, buttonText);
        bindReportButton(context, views, R.id.notification_report_20, id, payload, order,
                reservation ? "晚10" : "20分", reservation ? "晚10" : "20", button, buttonText);

        views.setViewVisibility(R.id.notification_navigate,
                order.hasPickup() ? View.VISIBLE : View.GONE);
        if (order.hasPickup()) {
            views.setInt(R.id.notification_navigate, "setBackgroundColor", button);
            views.setTextColor(R.id.notification_navigate, buttonText);
            views.setOnClickPendingIntent(R.id.notification_navigate,
                    action(context, id, AlertActionReceiver.NAVIGATE,
                            payload.sourceKey, order.getPickup()));
        }
        return views;
    }

    /**
     * label is the text shown on the button, while suffix is the value broadcast when the button
     * is tapped; they differ for the non-reservation buttons.
     */
    private static void bindReportButton(
            Context context,
            RemoteViews views,
            int viewId,
            int id,
            NotificationPayload payload,
            ParsedOrder order,
            String label,
            String suffix,
            int background,
            int foreground
    ) {
        views.setTextViewText(viewId, label);
        views.setInt(viewId, "setBackgroundColor", background);
        views.setTextColor(viewId, foreground);
        views.setOnClickPendingIntent(viewId, reportPendingIntent(context, id, payload, order, suffix));
    }

    /**
     * SUPER_FAT gets its own background, and every other band that reaches here shares the second
     * one.
     */
    private static int alertBackground(FareCalculator.Band band) {
        return band == FareCalculator.Band.SUPER_FAT ? 0xFF70000F : 0xFFC62828;
    }

    public static void cancel(Context context, int id) {
        context.getSystemService(NotificationManager.class).cancel(id);
    }

    private static AudioAttributes notificationAudio() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }


    /** Returns true only the first time an id asks for sound within SOUND_MEMORY_MS. */
    private static boolean claimSound(int id) {
        // Trace: id 7 claims at t=0 and gets true, asks again at 2 min and gets false, and asks at
        // 6 min, when its entry is pruned because 360000 > 300000, so it gets true and the
        // timestamp resets.
        synchronized (AlertNotifier.class) {
            long now = System.currentTimeMillis();
            Iterator<Map.Entry<Integer, Long>> old = RECENT_SOUNDS.entrySet().iterator();
            while (old.hasNext()) {
                if (now - old.next().getValue() > SOUND_MEMORY_MS) old.remove();
            }
            if (RECENT_SOUNDS.containsKey(id)) return false;
            RECENT_SOUNDS.put(id, now);
            return true;
        }
    }

    /**
     * The sounding title prints minutes as given, without the unknown check that minutes()
     * applies. Silent titles say whether an estimate exists and whether its band is NORMAL.
     */
    private static String initialTitle(
            QuickEstimate quick,
            FareCalculator.Band band,
            int minutes,
            boolean shouldSound,
            AppSettings settings
    ) {
        if (shouldSound) {
            return FareCalculator.bandLabel(band, settings.fatThreshold(), settings.superFatThreshold())
                    + "・$" + quick.estimatedFare + "・接駕約" + minutes + "分";
        }
        if (quick.hasEstimate()) {
            return (band == FareCalculator.Band.NORMAL ? "一般車趟" : "肥單候選")
                    + "・約 $" + quick.estimatedFare + "（靜音）";
        }
        return "新車趟・快速判斷中（靜音）";
    }

    /**
     * Checks run in order: a sounding result first, then an unknown fare, split into an unclear
     * dropoff or a pickup-only order, then the band.
     */
    private static String finalTitle(
            TripResult result,
            FareCalculator.Band band,
            boolean shouldSound,
            AppSettings settings
    ) {
        if (shouldSound) {
            return FareCalculator.bandLabel(band, settings.fatThreshold(), settings.superFatThreshold())
                    + "・約 $" + result.fare + "・接駕" + result.pickupMinutes + "分";
        }
        if (result.fare < 0) {
            return result.order.hasDropoff() && !result.order.hasReliableDropoff()
                    ? "終點不明・接駕" + minutes(result.pickupMinutes) + "（靜音）"
                    : "僅上車點・接駕" + minutes(result.pickupMinutes) + "（靜音）";
        }
        if (band != FareCalculator.Band.NORMAL) {
            return "肥單・約 $" + result.fare + "・接駕" + minutes(result.pickupMinutes) + "（靜音）";
        }
        return "一般車趟・約 $" + result.fare + "・接駕" + minutes(result.pickupMinutes) + "（靜音）";
    }

    /**
     * A negative value is shown as unknown, for example -1 gives the unknown label and 12 gives
     * "12分".
     */
    private static String minutes(int minutes) {
        return minutes < 0 ? "未知" : minutes + "分";
    }

    /**
     * Any band other than SUPER_FAT, NORMAL included, maps to CHANNEL_FAT; callers use it only
     * when sound is wanted.
     */
    private static String soundChannel(FareCalculator.Band band) {
        return band == FareCalculator.Band.SUPER_FAT ? CHANNEL_SUPER : CHANNEL_FAT;
    }

    private static int alertColor(FareCalculator.Band band) {
        return band == FareCalculator.Band.SUPER_FAT ? Color.RED : Color.rgb(240, 76, 30);
    }

    /**
     * Tapping the body broadcasts OPEN_SOURCE with the source key and pickup, and auto-cancel
     * removes the notification on tap. Every trip joins one group, ordered by pickup distance, and
     * it expires after the time left in its ten-minute lifetime.
     */
    private static Notification.Builder baseBuilder(
            Context context,
            String channel,
            int id,
            NotificationPayload payload,
            ParsedOrder order,
            String title,
            String compact,
            double pickupKm
    ) {
        PendingIntent open = action(
                context,
                id,
                AlertActionReceiver.OPEN_SOURCE,
                payload.sourceKey,
                order.getPickup()
        );
        Notification.Builder builder = new Notification.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_stat_trip)
                .setContentTitle(title)
                .setContentText(compact)
                .setContentIntent(open)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setPriority(Notification.PRIORITY_MAX)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setWhen(payload.postedAt > 0 ? payload.postedAt : System.currentTimeMillis())
                .setShowWhen(true)
                .setGroup(GROUP_KEY)
                .setSortKey(distanceSortKey(pickupKm))
                .setTimeoutAfter(remainingLifetime(payload));

        if (order.hasPickup()) {
            PendingIntent navigate = action(
                    context,
                    id,
                    AlertActionReceiver.NAVIGATE,
                    payload.sourceKey,
                    order.getPickup()
            );
            builder.addAction(new Notification.Action.Builder(
                    null,
                    "導航到上車點",
                    navigate
            ).build());
        }
        return builder;
    }

    /**
     * Sort keys compare as strings, so the number is zero-padded to ten characters with three
     * decimals, making text order match numeric order. For example 3.5 becomes "0-000003.500". The
     * clamp keeps larger values at that width, and the "1-" prefix puts unknown distances after
     * every known one.
     */
    private static String distanceSortKey(double pickupKm) {
        if (Double.isNaN(pickupKm) || Double.isInfinite(pickupKm) || pickupKm < 0) {
            return "1-unknown";
        }
        double km = Math.min(999999.0, pickupKm);
        return String.format(Locale.US, "0-%010.3f", km);
    }

    /**
     * Counts down from the source post time, not from when the notification was posted. Posted 4
     * minutes ago leaves 360000 ms; posted 12 minutes ago hits the 1000 ms floor; a future
     * postedAt clamps elapsed to 0 and gives the full ten minutes.
     */
    private static long remainingLifetime(NotificationPayload payload) {
        long posted = payload.postedAt > 0 ? payload.postedAt : System.currentTimeMillis();
        long elapsed = Math.max(0L, System.currentTimeMillis() - posted);
        long tenMinutes = 10L * 60L * 1000L;
        return Math.max(1_000L, tenMinutes - elapsed);
    }


    /**
     * PendingIntents are matched by action and request code, not by their extras, so the suffix
     * hash in the code keeps the three report buttons apart. Without it, FLAG_UPDATE_CURRENT would
     * let one button's extras overwrite another's.
     */
    private static PendingIntent reportPendingIntent(
            Context context,
            int id,
            NotificationPayload payload,
            ParsedOrder order,
            String reportSuffix
    ) {
        Intent broadcast = new Intent(context, AlertActionReceiver.class)
                .setAction(AlertActionReceiver.REPORT_TIME)
                .putExtra("source_key", payload.sourceKey)
                .putExtra("address", order.getPickup())
                .putExtra("sender", payload.sender)
                .putExtra("group", payload.group)
                .putExtra("report_suffix", reportSuffix);
        int code = id * 37 + reportSuffix.hashCode();
        return PendingIntent.getBroadcast(
                context,
                code,
                broadcast,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * The request code mixes the id with the action's hash, so OPEN_SOURCE and NAVIGATE for one id
     * stay separate. The NAVIGATE intents built in baseBuilder and in alertView share a code and
     * resolve to the same PendingIntent.
     */
    private static PendingIntent action(
            Context context,
            int id,
            String action,
            String sourceKey,
            String address
    ) {
        Intent broadcast = new Intent(context, AlertActionReceiver.class)
                .setAction(action)
                .putExtra("source_key", sourceKey)
                .putExtra("address", address);
        int code = id * 31 + action.hashCode();
        return PendingIntent.getBroadcast(
                context,
                code,
                broadcast,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Gives a two-line route, with a placeholder for a missing pickup and a note when the dropoff
     * is only a short name. The same text is the compact content and the start of the body.
     */
    private static String routeText(ParsedOrder order) {
        String pickup = order.hasPickup() ? order.getPickup() : "上車點未辨識";
        String dropoff = order.hasDropoff()
                ? order.getDropoff() + (order.hasReliableDropoff() ? "" : "（簡稱，暫不估價）")
                : "未提供下車地（上車單）";
        return "⬆ " + pickup + "\n⬇ " + dropoff;
    }

    /**
     * A reservation shows its timing label before the title; any other order gets the
     * immediate-trip prefix.
     */
    private static String timingPrefix(ParsedOrder order) {
        return order.isReservation() ? "🕒 " + order.timingLabel() + "・" : "⚡ 即時・";
    }

    /**
     * group and sender must not be null, since isEmpty is called on them directly; empty values
     * show a placeholder instead.
     */
    private static void appendSource(StringBuilder body, NotificationPayload payload) {
        body.append("\n\n👥 群組：").append(payload.group.isEmpty() ? "未辨識" : payload.group)
                .append("\n👤 發文人：").append(payload.sender.isEmpty() ? "未辨識" : payload.sender);
    }
}
