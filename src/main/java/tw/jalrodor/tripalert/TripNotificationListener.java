/*
 * Reads every notification from other apps and takes the group, sender and body from its extras.
 * Each message then passes through the history store and the parsers. A claim reply, or an order
 * that is suppressed, already known or merged, stops early. A new order gets a quick estimate from
 * district centres, is added to the history and is posted as an initial alert on the listener
 * thread. A single daemon thread then geocodes both ends and posts the final alert under the same
 * id and history id. SOURCE_INTENTS is static so AlertActionReceiver can reopen the chat by
 * notification key.
 */
package tw.jalrodor.tripalert;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import tw.jalrodor.tripalert.core.AlertDecision;
import tw.jalrodor.tripalert.core.DistanceMath;
import tw.jalrodor.tripalert.core.DistrictCentroids;
import tw.jalrodor.tripalert.core.FareCalculator;
import tw.jalrodor.tripalert.core.GeoPoint;
import tw.jalrodor.tripalert.core.OrderParser;
import tw.jalrodor.tripalert.core.ParsedOrder;
import tw.jalrodor.tripalert.core.PickupTimeEstimator;
import tw.jalrodor.tripalert.core.QuickEstimate;
import tw.jalrodor.tripalert.core.QuickEstimator;

/**
 * The app's start: Android hands it every posted notification. A dispatch-group chat message
 * becomes a claim on a live card, or a trip alert: a quick one at once, then a final one computed
 * off the main thread.
 */
public class TripNotificationListener extends NotificationListenerService {
    /**
     * Each lookup waits at most this long, so one final alert can hold its thread for up to 20 s
     * across two lookups.
     */
    private static final long GEOCODE_TIMEOUT_SECONDS = 10L;
    /**
     * Entries are added or replaced by key here and never removed.
     */
    private static final Map<String, PendingIntent> SOURCE_INTENTS = new ConcurrentHashMap<>();
    /**
     * One thread runs final alerts in arrival order, so slow geocoding delays the ones behind it.
     * As a daemon it never keeps the process alive.
     */
    private static final ExecutorService FINAL_ALERTS = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "tripalert-final");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Set in onCreate and read later from the final-alert thread.
     */
    Geocoder geocoder;

    /** The content intent of the source chat notification with this key, or null. */
    static PendingIntent sourceIntent(String sourceKey) {
        return sourceKey == null ? null : SOURCE_INTENTS.get(sourceKey);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        geocoder = new Geocoder(this, Locale.TAIWAN);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The app's own alerts are skipped so they never feed back into parsing.
        if (sbn == null || getPackageName().equals(sbn.getPackageName())) return;
        Notification notification = sbn.getNotification();
        Bundle extras = notification.extras;
        // When the conversation title is empty the sub text is tried next; if the group is still
        // empty, the payload counts as a direct message.
        String group = text(extras, Notification.EXTRA_CONVERSATION_TITLE);
        if (group.isEmpty()) group = text(extras, Notification.EXTRA_SUB_TEXT);
        // Big text is preferred because it can hold the full multi-line post, and OrderParser
        // needs separate lines.
        String body = text(extras, Notification.EXTRA_BIG_TEXT);
        if (body.isEmpty()) body = text(extras, Notification.EXTRA_TEXT);
        NotificationPayload payload = new NotificationPayload(
                sbn.getKey(),
                sbn.getPostTime(),
                group,
                text(extras, Notification.EXTRA_TITLE),
                body,
                group.isEmpty()
        );
        // Kept before the claim and order checks, so a chat can be reopened even from a message
        // that raised no alert.
        if (notification.contentIntent != null) {
            SOURCE_INTENTS.put(sbn.getKey(), notification.contentIntent);
        }
        // A non-null result ends handling, so a claim reply is never also parsed as an order.
        if (HistoryStore.markClaim(this, payload) != null) return;

        // The checks short-circuit in order; the first one that holds drops the message.
        ParsedOrder order = OrderParser.parse(body);
        if (order == null
                || HistoryStore.isOrderSuppressed(this, order.stableKey())
                || HistoryStore.touchExisting(this, payload, order)
                || HistoryStore.mergePreferredDuplicate(this, payload, order)) return;

        AppSettings settings = new AppSettings(this);
        QuickEstimate quick = QuickEstimator.estimate(
                order, settings.routeFactor(), settings.baseFare(), settings.perKm());
        GeoPoint driver = driverPosition();
        // Uses the pickup's district centre because geocoding is left to the final pass. A null
        // point on either side gives NaN.
        double pickupKm = distance(driver, DistrictCentroids.expectedRegion(order.getPickup()));
        int pickupMinutes = PickupTimeEstimator.fromStraightLineKm(pickupKm, settings.routeFactor());
        // The default settings sound only for a quick fare of at least 400 with a pickup of 0 to
        // 15 minutes.
        boolean shouldSound = AlertDecision.shouldSound(
                quick.estimatedFare, settings.fatThreshold(), pickupMinutes, settings.maxPickupMinutes());
        // stableKey is read as unsigned hex, so "ffffffff" gives -1. The same order always maps to
        // the same notification id, and a key that is not hex throws here.
        int id = Integer.parseUnsignedInt(order.stableKey(), 16);
        String historyId = HistoryStore.add(this, payload, order, "quick", quick.estimatedFare,
                quick.straightLineKm, pickupKm, pickupMinutes, id);
        // The result is passed on as soundedAlready for the final pass.
        boolean sounded = AlertNotifier.postInitial(
                this, id, payload, order, quick, pickupKm, pickupMinutes, shouldSound, settings);
        // driver is captured now, so both passes measure from the same position.
        FINAL_ALERTS.execute(() -> postFinal(historyId, id, payload, order, driver, sounded));
    }

    /**
     * Geocodes each endpoint; one that does not geocode falls back to its district centre and
     * makes the result coarse. Only a reliable dropoff is located and priced.
     */
    private void postFinal(
            String historyId,
            int id,
            NotificationPayload payload,
            ParsedOrder order,
            GeoPoint driver,
            boolean soundedAlready
    ) {
        AppSettings settings = new AppSettings(this);
        GeoPoint pickup = geocode(geocoder, order.getPickup());
        // Any endpoint that falls back to a district centre marks the result coarse.
        boolean coarse = pickup == null;
        if (pickup == null) pickup = DistrictCentroids.expectedRegion(order.getPickup());
        GeoPoint dropoff = null;
        // An unreliable dropoff stays null, so tripKm is NaN and FareCalculator returns -1, an
        // unknown fare.
        if (order.hasReliableDropoff()) {
            dropoff = geocode(geocoder, order.getDropoff());
            if (dropoff == null) {
                coarse = true;
                dropoff = DistrictCentroids.expectedRegion(order.getDropoff());
            }
        }
        double tripKm = distance(pickup, dropoff);
        double pickupKm = distance(driver, pickup);
        int pickupMinutes = PickupTimeEstimator.fromStraightLineKm(pickupKm, settings.routeFactor());
        // With the default factor of 1.2999999523, 10 km stretches to 12.9999995, which rounds up
        // to 13, giving 100 + 13 × 25 = 425.
        int fare = FareCalculator.estimate(tripKm, settings.routeFactor(), settings.baseFare(), settings.perKm());
        // Checked after the slow lookups, so an alert dismissed in the meantime is not reposted
        // and its history keeps the quick values.
        if (HistoryStore.isDismissed(this, historyId)) return;
        // Both road flags are false because every distance here is a straight line.
        AlertNotifier.postFinal(this, id, payload,
                new TripResult(order, fare, tripKm, pickupKm, pickupMinutes, false, false, coarse),
                soundedAlready, settings);
        HistoryStore.update(this, historyId, "final", fare, tripKm, pickupKm, pickupMinutes);
    }

    private static GeoPoint geocode(Geocoder geocoder, String address) {
        // An empty address, or no geocoder on the device, gives null, and the caller then falls
        // back to the district centre.
        if (address.isEmpty() || !Geocoder.isPresent()) return null;
        // The listener API answers asynchronously; the latch turns that into a blocking wait on
        // the final-alert thread. Both callbacks count down so that an error ends the wait early.
        CountDownLatch answered = new CountDownLatch(1);
        AtomicReference<GeoPoint> found = new AtomicReference<>();
        geocoder.getFromLocationName(DistrictCentroids.expandLeadingRegion(address), 1,
                new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(List<Address> addresses) {
                        // Only the first result is used, and only if it carries a latitude.
                        if (!addresses.isEmpty() && addresses.get(0).hasLatitude()) {
                            Address first = addresses.get(0);
                            found.set(new GeoPoint(first.getLatitude(), first.getLongitude()));
                        }
                        answered.countDown();
                    }

                    @Override
                    public void onError(String message) {
                        answered.countDown();
                    }
                });
        try {
            // The await result is ignored: after a timeout found is still empty, so null is
            // returned, and a late answer is dropped.
            answered.await(GEOCODE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored so the executor still sees it.
            Thread.currentThread().interrupt();
        }
        return found.get();
    }

    /** The last known position, GPS first; null without the permission or a fix. */
    private GeoPoint driverPosition() {
        // Without the permission the result is null, so every driver distance becomes NaN.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return null;
        LocationManager manager = getSystemService(LocationManager.class);
        Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last == null) last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        return last == null ? null : new GeoPoint(last.getLatitude(), last.getLongitude());
    }

    private static double distance(GeoPoint from, GeoPoint to) {
        // A missing point gives NaN rather than throwing, and NaN is carried into the fare and the
        // display checks.
        return from == null || to == null ? Double.NaN : DistanceMath.kilometers(from, to);
    }

    private static String text(Bundle extras, String key) {
        CharSequence value = extras == null ? null : extras.getCharSequence(key);
        // Trimmed, so a blank extra counts as empty for the fallbacks above.
        return value == null ? "" : value.toString().trim();
    }
}
