/*
 * Keeps two JSON stores of taxi-order data: a short-lived list of live order cards in
 * SharedPreferences, mirrored by an in-memory cache, and a permanent ledger of reported or booked
 * trips in an AtomicFile. Live cards count as current only for ten minutes after their publish
 * time. Incoming notifications can refresh a matching card, merge into a card with the same route,
 * or add a new card, and claim messages are matched against live cards. Each ledger read first
 * runs a migration step that folds legacy preference rows and live rows carrying report or
 * bookkeeping data into the file. Every public static method locks the class, because the live
 * cache and the recent-order-key map are shared static state.
 */
package tw.jalrodor.tripalert;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.jalrodor.tripalert.core.OrderClaimDetector;
import tw.jalrodor.tripalert.core.ParsedOrder;
import tw.jalrodor.tripalert.core.ReportDraft;

public final class HistoryStore {
    /**
     * Ten minutes in milliseconds (10 × 60 × 1000 = 600000). Callers in this class use it as the
     * window for keeping keys in RECENT_ORDER_KEYS.
     */
    public static final long ACTIVE_WINDOW_MS = 10L * 60L * 1000L;
    /**
     * Ten minutes. A live card is current while now − livePublishedAt(item) is below this value;
     * at exactly 600000 ms it has expired.
     */
    public static final long LIVE_CARD_WINDOW_MS = 10L * 60L * 1000L;
    /**
     * Ten minutes. dismiss adds this to the current time to get the instant until which the
     * dismissed order key stays suppressed.
     */
    public static final long DISMISS_SUPPRESSION_MS = 10L * 60L * 1000L;
    /**
     * Cap on the live list. trim drops entries from the front (the oldest appended) until at most
     * this many remain.
     */
    private static final int MAX_ITEMS = 300;
    /**
     * Name of the SharedPreferences file that holds the live list, the suppression map, the legacy
     * report array and the migration flags.
     */
    private static final String PREFS = "trip_history";
    private static final String ITEMS = "items";
    /**
     * Preference key of the legacy report array. readLegacyReports reads it, and writeReportsFile
     * stores the whole ledger under it when the file write fails.
     */
    private static final String REPORTS = "permanent_reports_v2";
    /**
     * Name of the ledger file inside the app's files directory, opened through AtomicFile.
     */
    private static final String REPORTS_FILE = "tripalert_permanent_history_v3.json";
    private static final String REPORTS_MIGRATED = "permanent_reports_migrated_v2";
    /**
     * Once this flag is set and the ledger file exists, ensurePermanentReportsMigrated returns
     * without merging again.
     */
    private static final String REPORTS_MIGRATED_V3 = "permanent_reports_migrated_v3";
    /**
     * Preference key of a JSON object that maps order keys to the epoch millisecond at which their
     * suppression ends.
     */
    private static final String SUPPRESSIONS = "dismiss_suppressions";
    /**
     * In-memory copy of the live list. read returns this same object, so callers that change the
     * returned array also change the cache before they call write.
     */
    private static JSONArray liveItemsCache;
    private static boolean liveItemsCacheLoaded;
    /**
     * Becomes true once ensureRecentOrderKeyCache has seeded the map from stored items, or once
     * add has recorded a key; after that, stored items are not scanned again.
     */
    private static boolean recentOrderKeysLoaded;
    /**
     * Order key → last time it was seen, in insertion order. Putting an existing key updates its
     * time but keeps its place, so the size cap evicts the earliest-inserted keys.
     */
    private static final Map<String, Long> RECENT_ORDER_KEYS = new LinkedHashMap<>();

    /**
     * Static-only utility; no instances are created.
     */
    private HistoryStore() {
    }

    /**
     * Appends a new live card built from the notification and the parsed order, then returns its
     * id. The id is returned even if building the JSON fails, in which case nothing is written.
     */
    public static synchronized String add(
            Context context,
            NotificationPayload source,
            ParsedOrder order,
            String state,
            int fare,
            double tripKm,
            double pickupKm,
            int pickupMinutes,
            int notificationId
    ) {
        long now = System.currentTimeMillis();
        // Example: now = 0x18f0a2b3c4d with stableKey "k" gives "18f0a2b3c4d-k". Two adds of the
        // same order in the same millisecond would produce the same id.
        String id = Long.toHexString(now) + "-" + order.stableKey();
        // Runs before reading so that any live rows carrying report data are folded into the
        // ledger before expired cards are pruned below.
        ensurePermanentReportsMigrated(context);
        JSONArray items = read(context);
        // Expired cards are removed only from this in-memory array; they leave storage when write
        // runs at the end.
        pruneExpiredLiveItems(items, now);
        JSONObject item = new JSONObject();
        try {
            item.put("id", id);
            item.put("time", now);
            // The sender's post time is preferred when it is known. Expiry and the merge logic
            // measure card age from publishedAt, not from the time of receipt.
            item.put("publishedAt", source.postedAt > 0L ? source.postedAt : now);
            item.put("sourceReceivedAt", now);
            item.put("group", source.group);
            item.put("sender", source.sender);
            item.put("sourceKey", source.sourceKey);
            item.put("notificationId", notificationId);
            item.put("pickup", order.getPickup());
            item.put("dropoff", order.getDropoff());
            item.put("scheduledTime", order.getScheduledTime());
            item.put("state", state);
            item.put("fare", fare);
            // A missing explicit fare is stored as −1, the same sentinel Entry.from uses when
            // postedFare is absent.
            item.put("postedFare", order.getExplicitFare() == null ? -1 : order.getExplicitFare());
            item.put("pickupMinutes", pickupMinutes);
            // Non-finite distances are left out of the item instead of stored, because org.json
            // refuses NaN and infinities.
            putFinite(item, "tripKm", tripKm);
            putFinite(item, "pickupKm", pickupKm);
            item.put("raw", order.getRawText());
            item.put("sourceRaw", source.text);
            item.put("orderKey", order.stableKey());
            item.put("routeKey", order.crossGroupKey());
            items.put(item);
            // Trim happens after the append, so when the list is full the oldest card is dropped
            // rather than the new one.
            trim(items);
            // The key is recorded in memory before the write, so hasRecentOrderKey sees it at
            // once. The trim then drops keys older than ten minutes and keeps at most 400.
            RECENT_ORDER_KEYS.put(order.stableKey(), now);
            trimRecentOrderKeys(now, ACTIVE_WINDOW_MS);
            recentOrderKeysLoaded = true;
            write(context, items);
        } catch (JSONException ignored) {
        }
        return id;
    }

    /**
     * Overwrites state, fare, pickup minutes and distances on the newest live item with this id.
     * The times are left alone, so the card's expiry does not change. An unknown id does nothing.
     */
    public static synchronized void update(
            Context context,
            String id,
            String state,
            int fare,
            double tripKm,
            double pickupKm,
            int pickupMinutes
    ) {
        JSONArray items = read(context);
        // Scanning from the end finds the most recently appended item first, and the loop returns
        // after the first match.
        for (int i = items.length() - 1; i >= 0; i--) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) {
                try {
                    item.put("state", state);
                    item.put("fare", fare);
                    item.put("pickupMinutes", pickupMinutes);
                    putFinite(item, "tripKm", tripKm);
                    putFinite(item, "pickupKm", pickupKm);
                    write(context, items);
                } catch (JSONException ignored) {
                }
                return;
            }
        }
    }

    /**
     * Builds the list of live cards to show: current, not dismissed, passing the display settings,
     * and reduced to one card per route. The result is sorted with ENTRY_ORDER and cut to limit
     * when limit > 0.
     */
    public static synchronized List<Entry> active(Context context, int limit) {
        JSONArray items = read(context);
        List<Entry> result = new ArrayList<>();
        Map<String, Entry> byRoute = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        AppSettings settings = new AppSettings(context);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // Expired items are skipped here, not removed, so the stored list is left unchanged by
            // this read.
            long publishedAt = livePublishedAt(item);
            if (publishedAt <= 0L
                    || now - publishedAt >= LIVE_CARD_WINDOW_MS
                    || item.optBoolean("dismissed", false)) {
                continue;
            }
            Entry entry = Entry.from(item);
            // Cards rejected by the user's distance, minutes and fare settings are left out before
            // route de-duplication, so a hidden card never replaces a shown one.
            if (!settings.shouldDisplay(entry.pickupKm, entry.pickupMinutes, entry.fare)) {
                continue;
            }
            // Items saved with a routeKey use it; older items without one get a key computed from
            // their pickup, drop-off and scheduled time.
            String routeKey = item.optString("routeKey");
            if (routeKey.isEmpty()) {
                routeKey = routeKey(entry.pickup, entry.dropoff, entry.scheduledTime);
            }
            Entry current = byRoute.get(routeKey);
            if (current == null) {
                byRoute.put(routeKey, entry);
                continue;
            }
            // When two cards share a route, the one with the higher GroupPriority rank is kept; on
            // equal rank, the later time wins. Example: ranks 2 and 2, times 100 and 150 → the
            // card with time 150 stays.
            int incomingRank = GroupPriority.rank(entry.group, entry.sender, entry.raw);
            int currentRank = GroupPriority.rank(current.group, current.sender, current.raw);
            if (incomingRank > currentRank || (incomingRank == currentRank && entry.time > current.time)) {
                byRoute.put(routeKey, entry);
            }
        }
        // LinkedHashMap keeps first-seen route order, but the sort below sets the final order
        // anyway.
        result.addAll(byRoute.values());
        Collections.sort(result, ENTRY_ORDER);
        // A copy of the sublist is returned so the caller does not hold a view into result.
        return limit > 0 && result.size() > limit
                ? new ArrayList<>(result.subList(0, limit))
                : result;
    }

    /**
     * Handles a notification whose route already has a live card. It keeps one best card,
     * dismisses every other card on that route, and returns true; it returns false when no current
     * card shares the route.
     */
    public static synchronized boolean mergePreferredDuplicate(
            Context context,
            NotificationPayload source,
            ParsedOrder order
    ) {
        if (source == null || order == null) {
            return false;
        }
        // Empty cross-group keys are not merged, so orders without a usable route always fall
        // through to other handling.
        String crossGroupKey = order.crossGroupKey();
        if (crossGroupKey.isEmpty()) {
            return false;
        }
        long now = System.currentTimeMillis();
        JSONArray items = read(context);
        int bestIndex = -1;
        int bestPriority = -1;
        long bestTime = Long.MIN_VALUE;
        // Among current, non-dismissed cards whose route key equals crossGroupKey, the best is the
        // one with the highest rank; ties go to the latest sourceReceivedAt, with time used when
        // that field is absent.
        for (int i = items.length() - 1; i >= 0; i--) {
            JSONObject item = items.optJSONObject(i);
            if (item == null
                    || item.optBoolean("dismissed", false)
                    || !(livePublishedAt(item) > 0L
                    && now - livePublishedAt(item) < LIVE_CARD_WINDOW_MS)) {
                continue;
            }
            // Older items without sourceReceivedAt fall back to time, and to 0 when both are
            // missing.
            long receivedAt = item.optLong("sourceReceivedAt", item.optLong("time", 0L));
            String itemRouteKey = item.optString("routeKey");
            if (itemRouteKey.isEmpty()) {
                itemRouteKey = routeKey(
                        item.optString("pickup"),
                        item.optString("dropoff"),
                        item.optString("scheduledTime")
                );
            }
            if (!crossGroupKey.equals(itemRouteKey)) {
                continue;
            }
            int priority = GroupPriority.rank(
                    item.optString("group"),
                    item.optString("sender"),
                    item.optString("raw")
            );
            // bestIndex < 0 forces the first match to be taken even if its rank is −1 or lower.
            if (bestIndex < 0
                    || priority > bestPriority
                    || (priority == bestPriority && receivedAt > bestTime)) {
                bestIndex = i;
                bestPriority = priority;
                bestTime = receivedAt;
            }
        }
        if (bestIndex < 0) {
            return false;
        }
        JSONObject item = items.optJSONObject(bestIndex);
        int incomingPriority = GroupPriority.rank(
                source.group,
                source.sender,
                order.getRawText()
        );
        // The incoming source replaces the card's source fields when its rank is higher, or when
        // it comes from the same group as the card (whitespace ignored). An equal rank from
        // another group leaves the card as it is.
        boolean sameSourceExistingLine = sameGroup(item.optString("group"), source.group);
        boolean promote = incomingPriority > bestPriority || sameSourceExistingLine;
        try {
            // Unlike the search above, this loop does not check the live window, so even expired,
            // non-dismissed copies of the route are marked dismissed.
            for (int i = 0; i < items.length(); i++) {
                if (i == bestIndex) {
                    continue;
                }
                JSONObject duplicate = items.optJSONObject(i);
                if (duplicate == null || duplicate.optBoolean("dismissed", false)) {
                    continue;
                }
                String duplicateRouteKey = duplicate.optString("routeKey");
                if (duplicateRouteKey.isEmpty()) {
                    duplicateRouteKey = routeKey(
                            duplicate.optString("pickup"),
                            duplicate.optString("dropoff"),
                            duplicate.optString("scheduledTime")
                    );
                }
                if (crossGroupKey.equals(duplicateRouteKey)) {
                    duplicate.put("dismissed", true);
                }
            }
            // The card keeps the earlier of its own and the incoming publish time, so a re-post
            // never makes the card look newer or extends its ten-minute life. Example: stored
            // 1000, incoming 1500 → 1000 stays.
            long incomingPublishedAt = source.postedAt > 0L ? source.postedAt : now;
            long currentPublishedAt = item.optLong(
                    "publishedAt",
                    item.optLong("sourceReceivedAt", item.optLong("time", now))
            );
            item.put("publishedAt", Math.min(currentPublishedAt, incomingPublishedAt));
            // On promotion, sourceReceivedAt moves to now but publishedAt keeps the minimum set
            // above, so ranking ties later favour this card while its expiry stays the same.
            if (promote) {
                item.put("sourceReceivedAt", now);
                item.put("group", source.group);
                item.put("sender", source.sender);
                item.put("sourceKey", source.sourceKey);
                item.put("pickup", order.getPickup());
                item.put("dropoff", order.getDropoff());
                item.put("scheduledTime", order.getScheduledTime());
                item.put("raw", order.getRawText());
                item.put("sourceRaw", source.text);
                item.put(
                        "postedFare",
                        order.getExplicitFare() == null ? -1 : order.getExplicitFare()
                );
                item.put("orderKey", order.stableKey());
                item.put("routeKey", crossGroupKey);
            }
            // The incoming stableKey is recorded even when the card was not promoted, so a
            // duplicate check made afterwards still sees the order.
            RECENT_ORDER_KEYS.put(order.stableKey(), now);
            trimRecentOrderKeys(now, ACTIVE_WINDOW_MS);
            write(context, items);
            return true;
        } catch (JSONException ignored) {
            // True is returned even if a JSON write failed, because a matching card was found;
            // callers therefore treat the notification as merged.
            return true;
        }
    }

    /**
     * Fallback route key for items stored without routeKey: the hex of Objects.hash over the
     * normalized pickup and drop-off and the trimmed scheduled time. Distinct routes can share a
     * hash, and this key is only compared as a string.
     */
    private static String routeKey(String pickup, String dropoff, String scheduledTime) {
        return Integer.toHexString(Objects.hash(
                normalizeOrderPart(pickup),
                normalizeOrderPart(dropoff),
                scheduledTime == null ? "" : scheduledTime.trim()
        ));
    }

    /**
     * Removes whitespace, full-width spaces, ASCII and full-width commas, full stops, dots and
     * hyphens, maps one variant of a character to the other, and lower-cases the result. Example:
     * " A-1 Road. " → "a1road".
     */
    private static String normalizeOrderPart(String value) {
        return value == null
                ? ""
                : value.trim()
                .replace('臺', '台')
                .replaceAll("[\\s　,，。.-]", "")
                .toLowerCase(Locale.TAIWAN);
    }

    /**
     * Refreshes the newest current, non-dismissed card that has the same stableKey and the same
     * group, pointing it at the new notification. Returns true only when such a card was updated
     * and written.
     */
    public static synchronized boolean touchExisting(
            Context context,
            NotificationPayload source,
            ParsedOrder order
    ) {
        if (order == null || source == null) {
            return false;
        }
        String orderKey = order.stableKey();
        if (orderKey.isEmpty()) {
            return false;
        }
        long now = System.currentTimeMillis();
        JSONArray items = read(context);
        // An empty or missing group on the stored card never matches, because sameGroup requires a
        // non-empty left side.
        for (int i = items.length() - 1; i >= 0; i--) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || item.optBoolean("dismissed", false)
                    || !orderKey.equals(item.optString("orderKey"))
                    || !(livePublishedAt(item) > 0L
                    && now - livePublishedAt(item) < LIVE_CARD_WINDOW_MS)) {
                continue;
            }
            String group = item.optString("group", "");
            if (!sameGroup(group, source.group)) {
                continue;
            }
            try {
                // publishedAt is set only when missing, so a refresh does not reset the card's
                // ten-minute life; only the receipt time and source text move forward.
                if (!item.has("publishedAt")) {
                    item.put("publishedAt", source.postedAt > 0L ? source.postedAt : now);
                }
                item.put("sourceReceivedAt", now);
                item.put("group", source.group);
                item.put("sender", source.sender);
                item.put("sourceKey", source.sourceKey);
                item.put("raw", order.getRawText());
                item.put("sourceRaw", source.text);
                RECENT_ORDER_KEYS.put(orderKey, now);
                trimRecentOrderKeys(now, ACTIVE_WINDOW_MS);
                write(context, items);
                return true;
            } catch (JSONException ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * Compares group names after removing ASCII whitespace and full-width spaces. An empty stored
     * group is never equal, even to an empty incoming group.
     */
    private static boolean sameGroup(String current, String incoming) {
        String left = current == null ? "" : current.replaceAll("[\\s　]", "").trim();
        String right = incoming == null ? "" : incoming.replaceAll("[\\s　]", "").trim();
        return !left.isEmpty() && left.equals(right);
    }

    /**
     * Tells whether orderKey was seen within the last withinMs milliseconds, using the in-memory
     * map, which is seeded once from stored items.
     */
    public static synchronized boolean hasRecentOrderKey(
            Context context,
            String orderKey,
            long withinMs
    ) {
        if (orderKey == null || orderKey.isEmpty()) {
            return false;
        }
        long now = System.currentTimeMillis();
        // The first call seeds the map from stored items, using the window of that first call.
        ensureRecentOrderKeyCache(context, withinMs, now);
        // The trim uses the caller's window, so keys older than withinMs are removed from the
        // shared map for every later caller as well, and the map is capped at 400 entries.
        trimRecentOrderKeys(now, withinMs);
        Long seen = RECENT_ORDER_KEYS.get(orderKey);
        // The bound is inclusive: a key seen exactly withinMs ago still counts as recent.
        return seen != null && now - seen <= withinMs;
    }

    private static void ensureRecentOrderKeyCache(
            Context context,
            long withinMs,
            long now
    ) {
        if (recentOrderKeysLoaded) {
            return;
        }
        JSONArray items = read(context);
        // The start index is max(0, length − 300), which covers the whole list, since trim keeps
        // it at 300 or fewer entries.
        for (int i = Math.max(0, items.length() - MAX_ITEMS); i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String orderKey = item.optString("orderKey");
            // The seed uses the card's creation time, not publishedAt, so refreshes and merges of
            // a stored card do not extend its seeded entry.
            long time = item.optLong("time", 0L);
            if (!orderKey.isEmpty()
                    && time > 0L
                    && now - time <= withinMs) {
                RECENT_ORDER_KEYS.put(orderKey, time);
            }
        }
        // The flag is set even when nothing qualified, so a later call with a wider window will
        // not rescan storage.
        recentOrderKeysLoaded = true;
    }

    private static void trimRecentOrderKeys(long now, long withinMs) {
        Iterator<Map.Entry<String, Long>> iterator = RECENT_ORDER_KEYS.entrySet().iterator();
        while (iterator.hasNext()) {
            // First pass: drop keys seen more than withinMs ago. Entries exactly withinMs old
            // survive, to match the inclusive test in hasRecentOrderKey.
            if (now - iterator.next().getValue() > withinMs) {
                iterator.remove();
            }
        }
        // Second pass: while more than 400 keys remain, remove the head of the insertion order,
        // which is the earliest-inserted key still present.
        while (RECENT_ORDER_KEYS.size() > 400) {
            RECENT_ORDER_KEYS.remove(RECENT_ORDER_KEYS.keySet().iterator().next());
        }
    }

    /**
     * Marks the newest item with this id as dismissed and suppresses its order key for
     * DISMISS_SUPPRESSION_MS. An unknown id changes nothing.
     */
    public static synchronized void dismiss(Context context, String id) {
        JSONArray items = read(context);
        for (int i = items.length() - 1; i >= 0; i--) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) {
                try {
                    item.put("dismissed", true);
                    // Suppression is saved in its own preference key, so it outlasts the card and
                    // is consulted through isOrderSuppressed. An empty order key is ignored by
                    // suppress.
                    suppress(
                            context,
                            item.optString("orderKey"),
                            System.currentTimeMillis() + DISMISS_SUPPRESSION_MS
                    );
                    write(context, items);
                } catch (JSONException ignored) {
                }
                return;
            }
        }
    }

    /**
     * Returns whether orderKey has a suppression end time still in the future. On the way it
     * deletes every expired entry from the stored map, and it returns false when the stored JSON
     * cannot be parsed.
     */
    public static synchronized boolean isOrderSuppressed(Context context, String orderKey) {
        if (orderKey == null || orderKey.isEmpty()) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        try {
            JSONObject suppressions =
                    new JSONObject(prefs.getString(SUPPRESSIONS, "{}"));
            boolean changed = false;
            List<String> expired = new ArrayList<>();
            Iterator<String> keys = suppressions.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // An entry ending exactly now counts as expired. Keys are gathered first and
                // removed afterwards, so the key iterator is not changed while it is being walked.
                if (suppressions.optLong(key, 0L) <= now) {
                    expired.add(key);
                }
            }
            for (String key : expired) {
                suppressions.remove(key);
                changed = true;
            }
            // The map is saved back only if something was removed, which avoids a preference write
            // on most calls.
            if (changed) {
                prefs.edit().putString(SUPPRESSIONS, suppressions.toString()).apply();
            }
            return suppressions.optLong(orderKey, 0L) > now;
        } catch (JSONException ignored) {
            return false;
        }
    }

    /**
     * Sets or replaces the end time for one order key. A later dismissal of the same key moves the
     * end time, whether earlier or later.
     */
    private static void suppress(Context context, String orderKey, long until) {
        if (orderKey == null || orderKey.isEmpty()) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            JSONObject suppressions =
                    new JSONObject(prefs.getString(SUPPRESSIONS, "{}"));
            suppressions.put(orderKey, until);
            prefs.edit().putString(SUPPRESSIONS, suppressions.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Reports the dismissed flag of the newest item with this id; an unknown id gives false.
     */
    public static synchronized boolean isDismissed(Context context, String id) {
        JSONArray items = read(context);
        for (int i = items.length() - 1; i >= 0; i--) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) {
                return item.optBoolean("dismissed", false);
            }
        }
        return false;
    }

    /**
     * Matches a claim message to a live card and records it there. It returns a ClaimUpdate only
     * when this claim improves the recorded ETA; it returns null for direct messages, invalid
     * signals, no match, a repeated receipt, or a claim that does not improve the ETA.
     */
    public static ClaimUpdate markClaim(Context context, NotificationPayload source) {
        synchronized (HistoryStore.class) {
            if (source == null || source.directMessage) {
                return null;
            }
            // The claim text is parsed once; the fields used below are valid, minutes,
            // explicitCue, mentionsRegion and mentions.
            OrderClaimDetector.Signal signal = OrderClaimDetector.detect(source.text);
            if (!signal.valid) {
                return null;
            }
            JSONArray items = read(context);
            long now = System.currentTimeMillis();
            // Both sides are compared after normalize, so whitespace, full-width spaces, the
            // ellipsis character, case and the character variant do not affect the match.
            String group = normalize(source.group);
            String sourceKey = source.sourceKey == null ? "" : source.sourceKey;
            List<Integer> candidateIndexes = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null || item.optBoolean("dismissed", false)) {
                    continue;
                }
                // A candidate is a current, non-dismissed card that either has the same non-empty
                // sourceKey or passes groupsMatch.
                if (livePublishedAt(item) > 0L
                        && now - livePublishedAt(item) < LIVE_CARD_WINDOW_MS
                        && (
                        (!sourceKey.isEmpty()
                                && sourceKey.equals(item.optString("sourceKey")))
                                || groupsMatch(
                                group,
                                normalize(item.optString("group"))
                        )
                )
                ) {
                    candidateIndexes.add(i);
                }
            }
            if (candidateIndexes.isEmpty()) {
                return null;
            }
            int best = -1;
            int bestScore = Integer.MIN_VALUE;
            long bestTime = Long.MIN_VALUE;
            for (int index : candidateIndexes) {
                JSONObject item = items.optJSONObject(index);
                if (item == null) {
                    continue;
                }
                // A card is scored only if the claim names its pickup region, or if the claim has
                // an explicit cue and this is the only candidate. Otherwise it is skipped.
                String region = ReportDraft.regionFromPickup(item.optString("pickup"));
                boolean exactRegion = signal.mentionsRegion(region);
                if (!exactRegion
                        && (
                        !signal.explicitCue
                                || candidateIndexes.size() != 1
                )
                ) {
                    continue;
                }
                // Scores: 200 for a region match, else 20; +120 if the claim names the card's
                // sender; +50 for the same sourceKey. Example: region and sender → 320, which
                // beats a region and source match (250). Ties go to the newest time.
                int score = exactRegion
                        ? 200
                        : 20;
                if (signal.mentions(item.optString("sender"))) {
                    score += 120;
                }
                if (!sourceKey.isEmpty()
                        && sourceKey.equals(item.optString("sourceKey"))) {
                    score += 50;
                }
                long time = item.optLong("time", 0L);
                if (score > bestScore
                        || (score == bestScore && time > bestTime)) {
                    bestScore = score;
                    bestTime = time;
                    best = index;
                }
            }
            if (best < 0) {
                return null;
            }
            JSONObject item = items.optJSONObject(best);
            if (item == null) {
                return null;
            }
            // Receipts are stored as one string of fingerprints, each wrapped in "|", for example
            // "|a||b|". The wrapping stops "a" from matching inside "ab".
            String fingerprint = source.fingerprint();
            String receiptStore = item.optString("claimFingerprints");
            String legacyFingerprint = item.optString("claimFingerprint");
            // Items from before the list format have only a single claimFingerprint; it is turned
            // into a one-entry receipt string so the duplicate check still covers it.
            if (receiptStore.isEmpty() && !legacyFingerprint.isEmpty()) {
                receiptStore = "|" + legacyFingerprint + "|";
            }
            String receipt = "|" + fingerprint + "|";
            // A notification already counted on this card is ignored completely, so repeated
            // delivery of the same message neither raises the count nor returns an update.
            if (receiptStore.contains(receipt)) {
                return null;
            }
            // Older items without claimCount count as 1 if claimAt is set and 0 otherwise, the
            // same rule Entry.from uses.
            int previousCount = item.optInt(
                    "claimCount",
                    item.optLong("claimAt", 0L) > 0L ? 1 : 0
            );
            int previousMinutes = item.optInt("claimMinutes", -1);
            boolean firstReceipt = previousCount == 0;
            // The ETA counts as improved on the first receipt, when no minutes were recorded, when
            // the new claim says 0 after a non-zero value, or when both are positive and the new
            // value is smaller. Example: 8 then 5 → improved; 8 then 10 → count rises, returns
            // null.
            boolean improvedEta = firstReceipt
                    || previousMinutes < 0
                    || (signal.minutes == 0 && previousMinutes != 0)
                    || (
                    signal.minutes > 0
                            && previousMinutes > 0
                            && signal.minutes < previousMinutes
            );
            // A blank sender is replaced by a fixed fallback label, so claimBy is never empty.
            String claimedBy = source.sender == null || source.sender.trim().isEmpty()
                    ? "其他司機"
                    : source.sender.trim();
            try {
                // Count and receipts are updated for every new receipt, even when the ETA does not
                // improve; the fields shown to the user change only on improvement.
                item.put("claimCount", previousCount + 1);
                item.put("claimFingerprints", receiptStore + receipt);
                if (improvedEta) {
                    item.put("claimBy", claimedBy);
                    item.put("claimMinutes", signal.minutes);
                    item.put("claimAt", now);
                    item.put("claimText", source.text);
                    item.put("claimFingerprint", fingerprint);
                }
                write(context, items);
                return improvedEta ? ClaimUpdate.from(item) : null;
            } catch (JSONException ignored) {
                return null;
            }
        }
    }

    /**
     * Attaches the user's report text to the live card that best matches the source key or pickup
     * and a compatible sender, and copies that card into the ledger. With no match, a standalone
     * fallback row is added to the ledger instead.
     */
    public static synchronized void markMyReport(
            Context context,
            String sourceKey,
            String pickup,
            String sender,
            String report
    ) {
        JSONArray items = read(context);
        String wantedSourceKey = sourceKey == null ? "" : sourceKey;
        String wantedPickup = normalize(pickup);
        String wantedSender = normalize(sender);
        int matched = -1;
        long matchedTime = Long.MIN_VALUE;
        for (int i = items.length() - 1; i >= 0; i--) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // A card matches on the same non-empty sourceKey or the same normalized pickup. An
            // empty wanted sender accepts any sender; otherwise the normalized senders must be
            // equal.
            boolean sameSource = !wantedSourceKey.isEmpty()
                    && wantedSourceKey.equals(item.optString("sourceKey"));
            boolean samePickup = !wantedPickup.isEmpty()
                    && wantedPickup.equals(normalize(item.optString("pickup")));
            boolean compatibleSender = wantedSender.isEmpty()
                    || wantedSender.equals(normalize(item.optString("sender")));
            if (!(sameSource || samePickup) || !compatibleSender) {
                continue;
            }
            long time = item.optLong("time", 0L);
            // Among matches, the largest time wins; on equal times the first found in the reverse
            // scan, which is later in the list, is kept.
            if (time > matchedTime) {
                matched = i;
                matchedTime = time;
            }
        }
        // Expired cards have already been pruned from the live list by add, so reports on older
        // orders land here and are saved as fallback rows.
        if (matched < 0) {
            addFallbackPermanentReport(context, wantedSourceKey, pickup, sender, report);
            return;
        }
        JSONObject item = items.optJSONObject(matched);
        if (item == null) {
            return;
        }
        long now = System.currentTimeMillis();
        String normalizedReport = report == null ? "" : report.trim();
        try {
            // The report is stored on the live card as well, which lets the migration step rebuild
            // the ledger row from it later.
            item.put("myReport", normalizedReport);
            item.put("myReportAt", now);
            write(context, items);
            // Runs after the live write. If it throws, the catch below swallows it, and the live
            // card keeps the report while the ledger row may not.
            upsertPermanentReport(context, item, normalizedReport, now);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Returns ledger rows whose report time (myReportAt, else time) is at or after local midnight
     * of the period start, newest first. See startOfPeriod for how days maps to a cutoff.
     */
    public static synchronized List<Entry> recentReports(
            Context context,
            int days,
            int limit
    ) {
        ensurePermanentReportsMigrated(context);
        JSONArray items = readReports(context);
        List<Entry> result = new ArrayList<>();
        // Example: days = 1 gives today's local midnight; days = 7 gives midnight six days ago;
        // days ≤ 0 disables the cutoff.
        long cutoff = startOfPeriod(days);
        for (int i = items.length() - 1; i >= 0; i--) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || !isLedgerRow(item)) {
                continue;
            }
            long time = item.optLong("myReportAt", item.optLong("time", 0L));
            if (time < cutoff) {
                continue;
            }
            result.add(Entry.from(item));
            // The limit is reached by scanning from the end of the stored array, so it keeps the
            // most recently appended rows. The sort by report time happens only after that
            // selection.
            if (limit > 0 && result.size() >= limit) {
                break;
            }
        }
        // The sort key is myReportAt when positive, else time, in descending order, so manual and
        // backdated rows appear by their event time.
        Collections.sort(result, (a, b) -> Long.compare(
                b.myReportAt > 0L ? b.myReportAt : b.time,
                a.myReportAt > 0L ? a.myReportAt : a.time
        ));
        return result;
    }

    /**
     * Same as recentReports but over an explicit half-open range [startInclusive, endExclusive) of
     * report time. The same limit-before-sort rule applies.
     */
    public static synchronized List<Entry> reportsBetween(
            Context context,
            long startInclusive,
            long endExclusive,
            int limit
    ) {
        ensurePermanentReportsMigrated(context);
        JSONArray items = readReports(context);
        List<Entry> result = new ArrayList<>();
        for (int i = items.length() - 1; i >= 0; i--) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || !isLedgerRow(item)) {
                continue;
            }
            long time = item.optLong("myReportAt", item.optLong("time", 0L));
            if (time < startInclusive || time >= endExclusive) {
                continue;
            }
            result.add(Entry.from(item));
            if (limit > 0 && result.size() >= limit) {
                break;
            }
        }
        Collections.sort(result, (a, b) -> Long.compare(
                b.myReportAt > 0L ? b.myReportAt : b.time,
                a.myReportAt > 0L ? a.myReportAt : a.time
        ));
        return result;
    }

    /**
     * Pulls rows from the legacy preference array and from the live list into the ledger file, and
     * returns how many new rows were added.
     */
    public static synchronized int recoverLegacyHistory(Context context) {
        JSONArray reports = readReportsFile(context);
        int before = reports.length();
        // Rows from each source are added only if they qualify as ledger rows; rows whose id
        // already exists only get missing fields filled in.
        mergeReportArrays(reports, readLegacyReports(context));
        mergeReportArrays(reports, read(context));
        // The file is rewritten only when the row count grew. Fields filled into existing rows are
        // kept only if a row was also added.
        if (reports.length() != before) {
            writeReports(context, reports);
        }
        return Math.max(0, reports.length() - before);
    }

    /**
     * Wraps the whole ledger in the backup envelope built by backupJson. Reading through
     * readReports runs the migration step first.
     */
    public static synchronized String exportBackupJson(Context context) {
        return backupJson(readReports(context));
    }

    /**
     * Merges a backup into the ledger. It accepts a bare JSON array or an object with a "reports"
     * array and returns counts plus a status message; on failure, no file is written.
     */
    public static synchronized ImportResult importBackupJson(Context context, String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return ImportResult.failed("備份檔是空的");
        }
        try {
            JSONArray source;
            String trimmed = raw.trim();
            // The leading character picks the format. Any other non-array JSON without "reports"
            // is rejected with a message instead of an exception.
            if (trimmed.startsWith("[")) {
                source = new JSONArray(trimmed);
            } else {
                JSONObject root = new JSONObject(trimmed);
                source = root.optJSONArray("reports");
                if (source == null) {
                    return ImportResult.failed("不是 TripAlert 歷史備份檔");
                }
            }
            JSONArray target = readReports(context);
            // Existing rows are indexed by id so that imported rows with known ids fill gaps
            // instead of becoming duplicates.
            Map<String, JSONObject> byId = new HashMap<>();
            for (int index = 0; index < target.length(); index++) {
                JSONObject item = target.optJSONObject(index);
                if (item != null && !item.optString("id").isEmpty()) {
                    byId.put(item.optString("id"), item);
                }
            }
            int added = 0;
            int repaired = 0;
            int invalid = 0;
            for (int index = 0; index < source.length(); index++) {
                JSONObject candidate = source.optJSONObject(index);
                // A row with a blank report or with no positive myReportAt or time is counted as
                // invalid and skipped.
                if (candidate == null || candidate.optString("myReport").trim().isEmpty()) {
                    invalid++;
                    continue;
                }
                long eventAt = candidate.optLong(
                        "myReportAt",
                        candidate.optLong("time", 0L)
                );
                if (eventAt <= 0L) {
                    invalid++;
                    continue;
                }
                // The row is copied through its string form, so later changes to target rows
                // cannot affect the parsed source.
                JSONObject copy = new JSONObject(candidate.toString());
                String id = copy.optString("id").trim();
                if (id.isEmpty()) {
                    // An id-less row gets "restored-<hex event time>-<hex hash of its JSON>".
                    // Re-importing the same row builds the same id, so the second import only
                    // fills fields.
                    id = "restored-"
                            + Long.toHexString(eventAt)
                            + "-"
                            + Integer.toHexString(copy.toString().hashCode());
                    copy.put("id", id);
                }
                // A new id is also added to byId, so two copies of the same row within one backup
                // produce one new row and one merge.
                JSONObject existing = byId.get(id);
                if (existing == null) {
                    target.put(copy);
                    byId.put(id, copy);
                    added++;
                } else if (mergeMissingFields(existing, copy)) {
                    repaired++;
                }
            }
            // Nothing is written when the import changed nothing. The returned total is the ledger
            // size either way.
            if (added > 0 || repaired > 0) {
                writeReports(context, target);
            }
            return ImportResult.ok(added, repaired, invalid, target.length());
        } catch (JSONException ignored) {
            return ImportResult.failed("備份檔格式損壞，無法匯入");
        }
    }

    /**
     * Counts ledger rows with a positive report time and returns the earliest and latest times;
     * with no such rows, both times are 0.
     */
    public static synchronized HistoryStats historyStats(Context context) {
        JSONArray items = readReports(context);
        int count = 0;
        long earliest = Long.MAX_VALUE;
        long latest = 0L;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || !isLedgerRow(item)) {
                continue;
            }
            // Rows whose time resolves to 0 or less are left out of both the count and the range.
            long time = item.optLong("myReportAt", item.optLong("time", 0L));
            if (time <= 0L) {
                continue;
            }
            count++;
            earliest = Math.min(earliest, time);
            latest = Math.max(latest, time);
        }
        return new HistoryStats(
                count,
                earliest == Long.MAX_VALUE ? 0L : earliest,
                latest
        );
    }

    /**
     * Totals for ledger rows since today's local midnight: how many are booked or pending, actual
     * and system kilometres, income and system fare.
     */
    public static synchronized LedgerSummary todaySummary(Context context) {
        ensurePermanentReportsMigrated(context);
        JSONArray items = readReports(context);
        int reports = 0;
        int booked = 0;
        int pending = 0;
        double actualKm = 0d;
        int income = 0;
        double systemKm = 0d;
        int systemFare = 0;
        long cutoff = startOfPeriod(1);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // Unlike the other ledger queries, rows here are not filtered by isLedgerRow; every
            // row in the file at or after midnight is counted.
            long time = item.optLong("myReportAt", item.optLong("time", 0L));
            if (time < cutoff) {
                continue;
            }
            reports++;
            // A row counts as booked when it has a numeric actualKm or a positive income; all
            // other rows in range count as pending.
            boolean hasActualKm = item.has("actualKm")
                    && !Double.isNaN(item.optDouble("actualKm", Double.NaN));
            // Negative income and negative kilometres are clamped to 0 before being summed, so one
            // bad row cannot lower a total.
            boolean hasIncome = item.optInt("income", 0) > 0;
            if (hasActualKm || hasIncome) {
                booked++;
            } else {
                pending++;
            }
            if (hasActualKm) {
                actualKm += Math.max(0d, item.optDouble("actualKm", 0d));
            }
            income += Math.max(0, item.optInt("income", 0));
            // Rows stored without tripKm add nothing, and a non-finite stored value is skipped;
            // the fare sum treats the −1 sentinel as 0.
            if (item.has("tripKm")) {
                double value = item.optDouble("tripKm", Double.NaN);
                if (!Double.isNaN(value) && !Double.isInfinite(value)) {
                    systemKm += Math.max(0d, value);
                }
            }
            systemFare += Math.max(0, item.optInt("fare", 0));
        }
        return new LedgerSummary(
                reports,
                booked,
                pending,
                actualKm,
                income,
                systemKm,
                systemFare
        );
    }

    /**
     * Adds a manual ledger row dated now, delegating to addManualEntryAt.
     */
    public static synchronized void addManualEntry(
            Context context,
            String carNo,
            double actualKm,
            int income,
            String group,
            String note
    ) {
        addManualEntryAt(
                context,
                carNo,
                actualKm,
                income,
                group,
                note,
                System.currentTimeMillis()
        );
    }

    /**
     * Adds a manual ledger row for a car number, distance and income at eventAt (now when eventAt
     * ≤ 0). Invalid input returns without writing anything.
     */
    public static synchronized void addManualEntryAt(
            Context context,
            String carNo,
            double actualKm,
            int income,
            String group,
            String note,
            long eventAt
    ) {
        ensurePermanentReportsMigrated(context);
        // The event time is taken before validation so that the id and time fields agree.
        long now = eventAt > 0L ? eventAt : System.currentTimeMillis();
        String safeCarNo = carNo == null ? "" : carNo.trim();
        String safeGroup = group == null ? "" : group.trim();
        String safeNote = note == null ? "" : note.trim();
        // An empty car number, non-finite or negative kilometres, or negative income each cause a
        // silent return.
        if (safeCarNo.isEmpty()
                || Double.isNaN(actualKm)
                || Double.isInfinite(actualKm)
                || actualKm < 0d
                || income < 0) {
            return;
        }
        JSONArray items = readReports(context);
        JSONObject item = new JSONObject();
        try {
            // Example: now = 1700000000000 and hash 0x1a2b → "manual-1700000000000-1a2b". The time
            // here is decimal, unlike the hex time in other ids.
            String id = "manual-"
                    + now
                    + "-"
                    + Integer.toHexString(
                    (safeCarNo + "|" + safeGroup + "|" + safeNote).hashCode()
            );
            item.put("id", id);
            item.put("time", now);
            item.put("group", safeGroup);
            item.put("sender", safeCarNo);
            item.put("sourceKey", "");
            item.put("notificationId", -1);
            item.put("pickup", "");
            item.put("dropoff", "");
            item.put("scheduledTime", "");
            item.put("raw", safeNote);
            item.put("state", "manual");
            item.put("fare", -1);
            item.put("postedFare", -1);
            item.put("pickupMinutes", -1);
            item.put("myReport", "手動新增");
            item.put("myReportAt", now);
            // State "manual", the fixed report label and a finite actualKm each make this row pass
            // isLedgerRow, so it shows in the reports queries.
            putFinite(item, "actualKm", actualKm);
            item.put("income", Math.max(0, income));
            items.put(item);
            writeReports(context, items);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Sets kilometres and income without changing dates; passing 0 as eventAt leaves the times
     * unchanged.
     */
    public static synchronized void updateBookkeeping(
            Context context,
            String id,
            double actualKm,
            int income
    ) {
        updateBookkeepingAndDate(context, id, actualKm, income, 0L);
    }

    /**
     * Updates the ledger row and then the live card with the same id. A positive eventAt moves
     * both myReportAt and time, which changes the period the row falls in.
     */
    public static synchronized void updateBookkeepingAndDate(
            Context context,
            String id,
            double actualKm,
            int income,
            long eventAt
    ) {
        ensurePermanentReportsMigrated(context);
        JSONArray reports = readReports(context);
        // Each list is updated at its newest matching row only; the break stops after the first
        // hit from the end.
        for (int i = reports.length() - 1; i >= 0; i--) {
            JSONObject item = reports.optJSONObject(i);
            if (item == null || !id.equals(item.optString("id"))) {
                continue;
            }
            try {
                putFinite(item, "actualKm", actualKm);
                item.put("income", Math.max(0, income));
                // Putting a non-finite actualKm removes the key, so passing NaN clears the
                // recorded distance.
                if (eventAt > 0L) {
                    item.put("myReportAt", eventAt);
                    item.put("time", eventAt);
                }
                writeReports(context, reports);
            } catch (JSONException ignored) {
            }
            break;
        }
        // The live card may not exist, for example after it expired; this second pass then does
        // nothing.
        JSONArray live = read(context);
        for (int i = live.length() - 1; i >= 0; i--) {
            JSONObject item = live.optJSONObject(i);
            if (item == null || !id.equals(item.optString("id"))) {
                continue;
            }
            try {
                putFinite(item, "actualKm", actualKm);
                item.put("income", Math.max(0, income));
                if (eventAt > 0L) {
                    item.put("myReportAt", eventAt);
                    item.put("time", eventAt);
                }
                write(context, live);
            } catch (JSONException ignored) {
            }
            break;
        }
    }

    /**
     * Records that the passenger boarded now. The NaN distance, −1 income and null note tell
     * updateTripWorkflow to leave those fields as they are.
     */
    public static synchronized void markPassengerOn(
            Context context,
            String id
    ) {
        if (id == null || id.isEmpty()) {
            return;
        }
        // The stage goes to ONBOARD; passengerOffAt is passed as 0, so it stays unset.
        updateTripWorkflow(
                context,
                id,
                "ONBOARD",
                System.currentTimeMillis(),
                0L,
                Double.NaN,
                -1,
                null
        );
    }

    /**
     * Records that the trip ended now, with the final distance, income (negatives become 0) and
     * trimmed note; an empty id is ignored.
     */
    public static synchronized void completeTrip(
            Context context,
            String id,
            double actualKm,
            int income,
            String note
    ) {
        if (id == null || id.isEmpty()) {
            return;
        }
        updateTripWorkflow(
                context,
                id,
                "COMPLETED",
                0L,
                System.currentTimeMillis(),
                actualKm,
                Math.max(0, income),
                note == null ? "" : note.trim()
        );
    }

    /**
     * Applies a trip-stage change to the ledger row and then to the live card with the same id.
     * Non-positive times, a NaN, infinite or negative distance, negative income and a null note
     * all mean "leave unchanged".
     */
    private static void updateTripWorkflow(
            Context context,
            String id,
            String stage,
            long passengerOnAt,
            long passengerOffAt,
            double actualKm,
            int income,
            String note
    ) {
        // This method is private and has no lock of its own; both callers are synchronized.
        ensurePermanentReportsMigrated(context);
        JSONArray reports = readReports(context);
        for (int i = reports.length() - 1; i >= 0; i--) {
            JSONObject item = reports.optJSONObject(i);
            if (item == null || !id.equals(item.optString("id"))) {
                continue;
            }
            try {
                item.put("tripStage", stage);
                if (passengerOnAt > 0L) {
                    item.put("passengerOnAt", passengerOnAt);
                }
                if (passengerOffAt > 0L) {
                    // When completion comes without a recorded boarding, the ledger row's boarding
                    // time is filled from myReportAt, else time, else the completion time. The
                    // live card is not given this fill-in.
                    if (item.optLong("passengerOnAt", 0L) <= 0L) {
                        item.put(
                                "passengerOnAt",
                                item.optLong(
                                        "myReportAt",
                                        item.optLong("time", passengerOffAt)
                                )
                        );
                    }
                    item.put("passengerOffAt", passengerOffAt);
                }
                // A NaN distance is skipped here, not removed as putFinite would do, so
                // markPassengerOn keeps any existing actualKm.
                if (!Double.isNaN(actualKm)
                        && !Double.isInfinite(actualKm)
                        && actualKm >= 0d) {
                    putFinite(item, "actualKm", actualKm);
                }
                if (income >= 0) {
                    item.put("income", income);
                }
                if (note != null) {
                    item.put("tripNote", note);
                }
                writeReports(context, reports);
            } catch (JSONException ignored) {
            }
            break;
        }
        // The live card gets the same stage and values, so screens reading either store agree.
        JSONArray live = read(context);
        for (int i = live.length() - 1; i >= 0; i--) {
            JSONObject item = live.optJSONObject(i);
            if (item == null || !id.equals(item.optString("id"))) {
                continue;
            }
            try {
                item.put("tripStage", stage);
                if (passengerOnAt > 0L) {
                    item.put("passengerOnAt", passengerOnAt);
                }
                if (passengerOffAt > 0L) {
                    item.put("passengerOffAt", passengerOffAt);
                }
                if (!Double.isNaN(actualKm)
                        && !Double.isInfinite(actualKm)
                        && actualKm >= 0d) {
                    putFinite(item, "actualKm", actualKm);
                }
                if (income >= 0) {
                    item.put("income", income);
                }
                if (note != null) {
                    item.put("tripNote", note);
                }
                write(context, live);
            } catch (JSONException ignored) {
            }
            break;
        }
    }

    /**
     * Removes the newest ledger row with this id. Live cards are not touched, so a live card still
     * carrying report data could be merged back by a later recoverLegacyHistory.
     */
    public static synchronized void deleteHistory(Context context, String id) {
        ensurePermanentReportsMigrated(context);
        JSONArray reports = readReports(context);
        for (int i = reports.length() - 1; i >= 0; i--) {
            JSONObject item = reports.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) {
                reports.remove(i);
                writeReports(context, reports);
                return;
            }
        }
    }

    /**
     * Builds the place prefix for a report from the pickup's region and road. The road is added to
     * the region only when at least two distinct current pickups in that region come from the same
     * group and sender.
     */
    public static synchronized String reportPrefix(
            Context context,
            String group,
            String sender,
            String pickup
    ) {
        String region = ReportDraft.regionFromPickup(pickup);
        String road = ReportDraft.roadFromPickup(pickup);
        // For groups whose name matches the marker checked in isMomoGroup, the road alone is used,
        // or the region when no road is found.
        if (isMomoGroup(group)) {
            return !road.isEmpty() ? road : region;
        }
        // Without a region there is nothing to disambiguate, so the road, possibly empty, is
        // returned.
        if (region.isEmpty()) {
            return road;
        }

        JSONArray items = read(context);
        long now = System.currentTimeMillis();
        String wantedSender = normalize(sender);
        String wantedGroup = normalize(group);
        HashSet<String> roads = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            if (item.optBoolean("dismissed", false)
                    || !(livePublishedAt(item) > 0L
                    && now - livePublishedAt(item) < LIVE_CARD_WINDOW_MS)) {
                continue;
            }
            String itemGroup = normalize(item.optString("group"));
            String itemSender = normalize(item.optString("sender"));
            // Empty wanted group or sender values act as wildcards; non-empty ones must equal the
            // card's normalized value.
            if (!wantedGroup.isEmpty() && !wantedGroup.equals(itemGroup)) {
                continue;
            }
            if (!wantedSender.isEmpty() && !wantedSender.equals(itemSender)) {
                continue;
            }
            String itemPickup = item.optString("pickup");
            if (!region.equals(ReportDraft.regionFromPickup(itemPickup))) {
                continue;
            }
            // The whole normalized pickup is collected, not just its road, so two pickups on the
            // same road at different spots count as two entries.
            String itemRoad = normalize(itemPickup);
            if (!itemRoad.isEmpty()) {
                roads.add(itemRoad);
            }
        }
        // Example: region "R", road "S", and two current pickups in R that differ → "RS"; a single
        // pickup → "R".
        return roads.size() >= 2 && !road.isEmpty() ? region + road : region;
    }

    /**
     * Case-insensitive test for a fixed marker in the group name, ignoring ASCII and full-width
     * spaces.
     */
    private static boolean isMomoGroup(String group) {
        String normalized = group == null ? "" : group.replace(" ", "")
                .replace("　", "")
                .toUpperCase(Locale.ROOT);
        return normalized.contains("MOMO");
    }

    /**
     * Formats up to count live items, newest appended first, as short multi-line text. Dismissed
     * and expired items are included, since nothing here filters them.
     */
    public static synchronized List<String> summaries(Context context, int count) {
        JSONArray items = read(context);
        List<String> result = new ArrayList<>();
        // A new formatter is made on each call; SimpleDateFormat is not thread-safe, so it is kept
        // local.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.TAIWAN);
        for (int i = items.length() - 1; i >= 0 && result.size() < count; i--) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            StringBuilder builder = new StringBuilder();
            builder.append(format.format(new Date(item.optLong("time"))))
                    .append("  ")
                    .append(item.optString("state"));
            // The fare line is left out when fare is the −1 sentinel or any negative value.
            int fare = item.optInt("fare", -1);
            if (fare >= 0) {
                builder.append("  約 $").append(fare);
            }
            // A fixed placeholder is shown only when the pickup key is missing; an empty stored
            // pickup prints as empty.
            builder.append("\n⬆ ").append(item.optString("pickup", "未辨識"));
            String dropoff = item.optString("dropoff");
            if (!dropoff.isEmpty()) {
                builder.append("\n⬇ ").append(dropoff);
            }
            builder.append("\n").append(item.optString("group"));
            result.add(builder.toString());
        }
        return result;
    }

    /**
     * Read-only view of one stored item, live or ledger. Absent numbers become sentinels: −1 for
     * fares, minutes and notification id, NaN for distances, 0 for times and income.
     */
    public static final class Entry {
        public final String id;
        public final long time;
        public final long publishedAt;
        public final long sourceReceivedAt;
        public final String group;
        public final String sender;
        public final String sourceKey;
        public final int notificationId;
        public final String pickup;
        public final String dropoff;
        public final String scheduledTime;
        public final String raw;
        public final String sourceRaw;
        public final String state;
        public final int fare;
        public final int postedFare;
        public final double tripKm;
        public final double pickupKm;
        public final int pickupMinutes;
        public final String claimBy;
        public final int claimMinutes;
        public final long claimAt;
        public final String claimText;
        public final int claimCount;
        public final String myReport;
        public final long myReportAt;
        public final double actualKm;
        public final int income;
        public final String tripStage;
        public final long passengerOnAt;
        public final long passengerOffAt;
        public final String tripNote;

        private Entry(
                String id,
                long time,
                long publishedAt,
                long sourceReceivedAt,
                String group,
                String sender,
                String sourceKey,
                int notificationId,
                String pickup,
                String dropoff,
                String scheduledTime,
                String raw,
                String sourceRaw,
                String state,
                int fare,
                int postedFare,
                double tripKm,
                double pickupKm,
                int pickupMinutes,
                String claimBy,
                int claimMinutes,
                long claimAt,
                String claimText,
                int claimCount,
                String myReport,
                long myReportAt,
                double actualKm,
                int income,
                String tripStage,
                long passengerOnAt,
                long passengerOffAt,
                String tripNote
        ) {
            this.id = id;
            this.time = time;
            this.publishedAt = publishedAt;
            this.sourceReceivedAt = sourceReceivedAt;
            this.group = group;
            this.sender = sender;
            this.sourceKey = sourceKey;
            this.notificationId = notificationId;
            this.pickup = pickup;
            this.dropoff = dropoff;
            this.scheduledTime = scheduledTime;
            this.raw = raw;
            this.sourceRaw = sourceRaw;
            this.state = state;
            this.fare = fare;
            this.postedFare = postedFare;
            this.tripKm = tripKm;
            this.pickupKm = pickupKm;
            this.pickupMinutes = pickupMinutes;
            this.claimBy = claimBy;
            this.claimMinutes = claimMinutes;
            this.claimAt = claimAt;
            this.claimText = claimText;
            this.claimCount = claimCount;
            this.myReport = myReport;
            this.myReportAt = myReportAt;
            this.actualKm = actualKm;
            this.income = income;
            this.tripStage = tripStage;
            this.passengerOnAt = passengerOnAt;
            this.passengerOffAt = passengerOffAt;
            this.tripNote = tripNote;
        }

        /**
         * Builds an Entry from a stored item using field fallbacks. publishedAt and
         * sourceReceivedAt default to time; claimCount defaults to 1 if claimAt is set, else 0;
         * tripKm, pickupKm and actualKm are NaN when their keys are absent.
         */
        private static Entry from(JSONObject item) {
            return new Entry(
                    item.optString("id"),
                    item.optLong("time"),
                    item.optLong("publishedAt", item.optLong("time")),
                    item.optLong("sourceReceivedAt", item.optLong("time")),
                    item.optString("group"),
                    item.optString("sender"),
                    item.optString("sourceKey"),
                    item.optInt("notificationId", -1),
                    item.optString("pickup"),
                    item.optString("dropoff"),
                    item.optString("scheduledTime"),
                    item.optString("raw"),
                    item.optString("sourceRaw"),
                    item.optString("state"),
                    item.optInt("fare", -1),
                    item.optInt("postedFare", -1),
                    item.has("tripKm") ? item.optDouble("tripKm") : Double.NaN,
                    item.has("pickupKm") ? item.optDouble("pickupKm") : Double.NaN,
                    item.optInt("pickupMinutes", -1),
                    item.optString("claimBy"),
                    item.optInt("claimMinutes", -1),
                    item.optLong("claimAt", 0L),
                    item.optString("claimText"),
                    item.optInt(
                            "claimCount",
                            item.optLong("claimAt", 0L) > 0L ? 1 : 0
                    ),
                    item.optString("myReport"),
                    item.optLong("myReportAt", 0L),
                    item.has("actualKm")
                            ? item.optDouble("actualKm")
                            : Double.NaN,
                    item.optInt("income", 0),
                    item.optString("tripStage"),
                    item.optLong("passengerOnAt", 0L),
                    item.optLong("passengerOffAt", 0L),
                    item.optString("tripNote")
            );
        }
    }

    /**
     * What markClaim hands back when a claim improves a card's ETA: the card id, notification id,
     * card time, source, pickup, claimant, minutes and total claim count.
     */
    public static final class ClaimUpdate {
        public final String historyId;
        public final int notificationId;
        public final long orderTime;
        public final String sourceKey;
        public final String group;
        public final String pickup;
        public final String claimedBy;
        public final int minutes;
        public final int claimCount;

        private ClaimUpdate(
                String historyId,
                int notificationId,
                long orderTime,
                String sourceKey,
                String group,
                String pickup,
                String claimedBy,
                int minutes,
                int claimCount
        ) {
            this.historyId = historyId;
            this.notificationId = notificationId;
            this.orderTime = orderTime;
            this.sourceKey = sourceKey;
            this.group = group;
            this.pickup = pickup;
            this.claimedBy = claimedBy;
            this.minutes = minutes;
            this.claimCount = claimCount;
        }

        /**
         * orderTime is the card's creation time; claimCount defaults to 1 because an update exists
         * only after at least one claim has been recorded.
         */
        private static ClaimUpdate from(JSONObject item) {
            return new ClaimUpdate(
                    item.optString("id"),
                    item.optInt("notificationId", -1),
                    item.optLong("time"),
                    item.optString("sourceKey"),
                    item.optString("group"),
                    item.optString("pickup"),
                    item.optString("claimBy"),
                    item.optInt("claimMinutes", -1),
                    item.optInt("claimCount", 1)
            );
        }
    }

    /**
     * Ledger statistics from historyStats: the row count and the earliest and latest report times,
     * with both times 0 when there are no rows.
     */
    public static final class HistoryStats {
        public final int count;
        public final long earliestAt;
        public final long latestAt;

        private HistoryStats(int count, long earliestAt, long latestAt) {
            this.count = count;
            this.earliestAt = earliestAt;
            this.latestAt = latestAt;
        }
    }

    /**
     * Outcome of importBackupJson. merged counts existing rows that had fields filled in; on
     * failure, all counts are 0 and only the message is set.
     */
    public static final class ImportResult {
        public final boolean success;
        public final int added;
        public final int merged;
        public final int invalid;
        public final int total;
        public final String message;

        private ImportResult(
                boolean success,
                int added,
                int merged,
                int invalid,
                int total,
                String message
        ) {
            this.success = success;
            this.added = added;
            this.merged = merged;
            this.invalid = invalid;
            this.total = total;
            this.message = message;
        }

        /**
         * Builds the success message, adding the fill-in and skipped parts only when their counts
         * are above 0, and always ending with the total.
         */
        private static ImportResult ok(int added, int merged, int invalid, int total) {
            StringBuilder message = new StringBuilder()
                    .append("匯入完成：新增 ")
                    .append(added)
                    .append(" 筆");
            if (merged > 0) {
                message.append("、補齊 ").append(merged).append(" 筆");
            }
            if (invalid > 0) {
                message.append("、略過 ").append(invalid).append(" 筆無效資料");
            }
            message.append("；目前共 ").append(total).append(" 筆");
            return new ImportResult(
                    true,
                    added,
                    merged,
                    invalid,
                    total,
                    message.toString()
            );
        }

        private static ImportResult failed(String message) {
            return new ImportResult(false, 0, 0, 0, 0, message);
        }
    }

    /**
     * Today's ledger totals as computed in todaySummary; bookedCount + pendingCount always equals
     * reportCount.
     */
    public static final class LedgerSummary {
        public final int reportCount;
        public final int bookedCount;
        public final int pendingCount;
        public final double actualKm;
        public final int income;
        public final double systemKm;
        public final int systemFare;

        private LedgerSummary(
                int reportCount,
                int bookedCount,
                int pendingCount,
                double actualKm,
                int income,
                double systemKm,
                int systemFare
        ) {
            this.reportCount = reportCount;
            this.bookedCount = bookedCount;
            this.pendingCount = pendingCount;
            this.actualKm = actualKm;
            this.income = income;
            this.systemKm = systemKm;
            this.systemFare = systemFare;
        }
    }

    /**
     * Saves a reported live card into the ledger. A new id is stored as a full copy; an existing
     * row gets its trip fields overwritten from the card, keeping its own bookkeeping fields that
     * the card lacks. The report text and time are then set.
     */
    private static void upsertPermanentReport(
            Context context,
            JSONObject source,
            String report,
            long reportedAt
    ) throws JSONException {
        ensurePermanentReportsMigrated(context);
        JSONArray reports = readReports(context);
        String id = source.optString("id");
        JSONObject target = null;
        for (int i = reports.length() - 1; i >= 0; i--) {
            JSONObject candidate = reports.optJSONObject(i);
            if (candidate != null && id.equals(candidate.optString("id"))) {
                target = candidate;
                break;
            }
        }
        // A full copy carries every live field, including claim fields, into the new ledger row;
        // the update path below copies only the listed trip fields.
        if (target == null) {
            target = new JSONObject(source.toString());
            reports.put(target);
        } else {
            // Fields absent from the card are left as they are on the ledger row, so a later
            // report does not erase actualKm or income set in the ledger only.
            copyTripFields(source, target);
        }
        target.put("myReport", report);
        target.put("myReportAt", reportedAt);
        writeReports(context, reports);
    }

    /**
     * Creates a standalone ledger row when no live card matches the report. It is grouped under a
     * fixed label and has no route, fare or raw text.
     */
    private static void addFallbackPermanentReport(
            Context context,
            String sourceKey,
            String pickup,
            String sender,
            String report
    ) {
        ensurePermanentReportsMigrated(context);
        long now = System.currentTimeMillis();
        JSONArray reports = readReports(context);
        JSONObject item = new JSONObject();
        try {
            // The id mixes the hex time with a hash of the source key, pickup and sender; null
            // parts appear in the string as "null".
            item.put(
                    "id",
                    "fallback-"
                            + Long.toHexString(now)
                            + "-"
                            + Integer.toHexString(
                            (sourceKey + "|" + pickup + "|" + sender).hashCode()
                    )
            );
            item.put("time", now);
            item.put("group", "通知按鈕記錄");
            item.put("sender", sender == null ? "" : sender.trim());
            item.put("sourceKey", sourceKey == null ? "" : sourceKey);
            item.put("notificationId", -1);
            item.put("pickup", pickup == null ? "" : pickup.trim());
            item.put("dropoff", "");
            item.put("scheduledTime", "");
            item.put("raw", "");
            item.put("state", "saved");
            item.put("fare", -1);
            item.put("postedFare", -1);
            item.put("pickupMinutes", -1);
            item.put("myReport", report == null ? "" : report.trim());
            item.put("myReportAt", now);
            reports.put(item);
            writeReports(context, reports);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Copies each listed field present on source onto target. Report and claim fields are not in
     * the list, so they are never overwritten here.
     */
    private static void copyTripFields(
            JSONObject source,
            JSONObject target
    ) throws JSONException {
        String[] names = {
                "id", "time", "publishedAt", "sourceReceivedAt", "group", "sender",
                "sourceKey", "notificationId", "pickup", "dropoff",
                "scheduledTime", "raw", "sourceRaw", "state", "fare",
                "postedFare", "pickupMinutes", "tripKm", "pickupKm",
                "orderKey", "routeKey", "actualKm", "income",
                "tripStage", "passengerOnAt", "passengerOffAt", "tripNote"
        };
        for (String name : names) {
            if (source.has(name)) {
                target.put(name, source.get(name));
            }
        }
    }

    /**
     * Runs the one-time fold of legacy preference rows and live rows into the ledger file. It runs
     * again whenever the flag is unset or the file is missing.
     */
    private static void ensurePermanentReportsMigrated(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        File reportFile = new File(context.getFilesDir(), REPORTS_FILE);
        // A missing file triggers a rebuild even after migration, so deleting the file is
        // recovered from the legacy array and the live list.
        if (prefs.getBoolean(REPORTS_MIGRATED_V3, false) && reportFile.exists()) {
            return;
        }
        // If the file is missing or unreadable this starts empty, and the rebuild comes only from
        // preferences.
        JSONArray reports = readReportsFile(context);
        mergeReportArrays(reports, readLegacyReports(context));
        mergeReportArrays(reports, read(context));
        // The file is written before the flags are committed, so a crash between the two only
        // causes a repeat merge, which is idempotent by id.
        writeReportsFile(context, reports);
        // commit is synchronous, so the flags are on disk before any later read checks them.
        prefs.edit()
                .putBoolean(REPORTS_MIGRATED, true)
                .putBoolean(REPORTS_MIGRATED_V3, true)
                .commit();
        // The backup is scheduled directly instead of via writeReports, so no UI change notice is
        // sent during migration.
        HistoryBackupManager.scheduleAutoBackup(context, backupJson(reports));
    }

    /**
     * Every ledger read goes through the migration check first; after the first run, that check is
     * one preference lookup and one file-exists test.
     */
    private static JSONArray readReports(Context context) {
        ensurePermanentReportsMigrated(context);
        return readReportsFile(context);
    }

    /**
     * An absent or unparseable legacy value gives an empty array, so migration simply adds nothing
     * from it.
     */
    private static JSONArray readLegacyReports(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            return new JSONArray(prefs.getString(REPORTS, "[]"));
        } catch (JSONException ignored) {
            return new JSONArray();
        }
    }

    /**
     * Writes the ledger file, then schedules a backup of the same rows and notifies listeners.
     * Every ledger change except migration ends here.
     */
    private static void writeReports(Context context, JSONArray reports) {
        writeReportsFile(context, reports);
        HistoryBackupManager.scheduleAutoBackup(context, backupJson(reports));
        TripUiBus.notifyChanged();
    }

    /**
     * A missing file and malformed JSON both return an empty array, which callers cannot tell
     * apart from an empty ledger.
     */
    private static JSONArray readReportsFile(Context context) {
        AtomicFile atomicFile = new AtomicFile(new File(context.getFilesDir(), REPORTS_FILE));
        // The bytes are collected in full before decoding, so multi-byte UTF-8 characters split
        // across buffer reads are decoded correctly.
        try (FileInputStream input = atomicFile.openRead();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            // InputStream.read returns −1 at end of stream, which ends the loop; a 0-byte read
            // keeps looping.
            while ((count = input.read(buffer)) >= 0) {
                output.write(buffer, 0, count);
            }
            return new JSONArray(new String(output.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException ignored) {
            return new JSONArray();
        }
    }

    /**
     * Replaces the ledger file through AtomicFile, so readers see either the old or the new
     * contents in full. If the write fails, the whole array is stored in the legacy preference key
     * instead.
     */
    private static void writeReportsFile(Context context, JSONArray reports) {
        AtomicFile atomicFile = new AtomicFile(new File(context.getFilesDir(), REPORTS_FILE));
        FileOutputStream stream = null;
        try {
            // startWrite gives a stream to a temporary file; finishWrite syncs it and swaps it
            // into place.
            stream = atomicFile.startWrite();
            stream.write(reports.toString().getBytes(StandardCharsets.UTF_8));
            stream.flush();
            atomicFile.finishWrite(stream);
        } catch (IOException ignored) {
            // failWrite throws away the partial file so the previous contents remain the readable
            // version.
            if (stream != null) {
                atomicFile.failWrite(stream);
            }
            // The fallback is committed synchronously; migration or recoverLegacyHistory can bring
            // these rows back into the file later.
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            prefs.edit().putString(REPORTS, reports.toString()).commit();
        }
    }

    /**
     * Adds rows from source that qualify as ledger rows into target by id, copying each one. Rows
     * already present by id only get missing fields filled in; existing values are never
     * overwritten.
     */
    private static void mergeReportArrays(JSONArray target, JSONArray source) {
        Map<String, JSONObject> byId = new HashMap<>();
        for (int index = 0; index < target.length(); index++) {
            JSONObject item = target.optJSONObject(index);
            if (item != null && !item.optString("id").isEmpty()) {
                byId.put(item.optString("id"), item);
            }
        }
        for (int index = 0; index < source.length(); index++) {
            JSONObject candidate = source.optJSONObject(index);
            // Null and non-ledger rows, such as live cards with no report or bookkeeping, are
            // skipped.
            if (!isLedgerRow(candidate)) {
                continue;
            }
            try {
                JSONObject copy = new JSONObject(candidate.toString());
                String id = copy.optString("id").trim();
                // An id-less row gets "legacy-<hex event time>-<hex hash of its JSON>", so merging
                // the same legacy data twice reuses the id instead of adding a second row.
                if (id.isEmpty()) {
                    long eventAt = copy.optLong(
                            "myReportAt",
                            copy.optLong("time", 0L)
                    );
                    id = "legacy-"
                            + Long.toHexString(eventAt)
                            + "-"
                            + Integer.toHexString(copy.toString().hashCode());
                    copy.put("id", id);
                }
                JSONObject existing = byId.get(id);
                if (existing == null) {
                    target.put(copy);
                    byId.put(id, copy);
                } else {
                    // The changed flag is ignored here; callers detect new rows only by the array
                    // growing.
                    mergeMissingFields(existing, copy);
                }
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Copies into target each key of source that target lacks, holds as JSON null, or holds as a
     * blank string. Returns whether any key was copied.
     */
    private static boolean mergeMissingFields(
            JSONObject target,
            JSONObject source
    ) throws JSONException {
        Iterator<String> keys = source.keys();
        boolean changed = false;
        while (keys.hasNext()) {
            String key = keys.next();
            // Non-string values such as 0 or false count as present, so they are never replaced by
            // the source.
            boolean missing = !target.has(key)
                    || target.isNull(key)
                    || (target.opt(key) instanceof String
                    && target.optString(key).trim().isEmpty());
            if (missing) {
                target.put(key, source.get(key));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Wraps the ledger rows in the backup envelope with a format tag, version 3 and export time.
     * importBackupJson accepts this object form through its "reports" key.
     */
    private static String backupJson(JSONArray reports) {
        JSONObject root = new JSONObject();
        try {
            root.put("format", "TripAlertHistory");
            root.put("version", 3);
            root.put("exportedAt", System.currentTimeMillis());
            // The rows are copied through their string form so the envelope does not share objects
            // with the live ledger array.
            root.put("reports", new JSONArray(reports.toString()));
            return root.toString();
        } catch (JSONException ignored) {
            // A JSON failure still yields a valid, empty envelope, so the backup caller always
            // receives parseable text.
            return "{\"format\":\"TripAlertHistory\",\"version\":3,\"reports\":[]}";
        }
    }

    /**
     * A ledger row is any row with a non-blank report, manual state, positive income, or a numeric
     * actualKm. Any one of these keeps it in the ledger queries and in merges.
     */
    private static boolean isLedgerRow(JSONObject item) {
        return item != null
                && (
                !item.optString("myReport").trim().isEmpty()
                        || "manual".equals(item.optString("state"))
                        || item.optInt("income", 0) > 0
                        || (
                        item.has("actualKm")
                                && !Double.isNaN(item.optDouble("actualKm", Double.NaN))
                )
        );
    }

    /**
     * Returns local midnight (days − 1) days back using the default time zone. days ≤ 0 returns
     * Long.MIN_VALUE, so every time passes the cutoff.
     */
    private static long startOfPeriod(int days) {
        if (days <= 0) {
            return Long.MIN_VALUE;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // DAY_OF_YEAR arithmetic rolls across month and year boundaries; across a clock change the
        // result is still local midnight.
        calendar.add(Calendar.DAY_OF_YEAR, -(days - 1));
        return calendar.getTimeInMillis();
    }

    /**
     * Returns the live list from the cache, loading it from preferences only on first use. The
     * same array instance is returned every time, so callers mutate shared state in place.
     */
    private static JSONArray read(Context context) {
        // An unparseable stored value becomes an empty array, and the next write then replaces the
        // stored value.
        if (liveItemsCacheLoaded && liveItemsCache != null) {
            return liveItemsCache;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            liveItemsCache = new JSONArray(prefs.getString(ITEMS, "[]"));
        } catch (JSONException ignored) {
            liveItemsCache = new JSONArray();
        }
        // The flag stays set for the life of the process, so preference changes made outside this
        // class are not seen.
        liveItemsCacheLoaded = true;
        return liveItemsCache;
    }

    /**
     * Makes items the cached list, saves it to preferences asynchronously with apply, then
     * notifies listeners.
     */
    private static void write(Context context, JSONArray items) {
        // Assigning the cache first means later reads see these items even before the asynchronous
        // save finishes.
        liveItemsCache = items;
        liveItemsCacheLoaded = true;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(ITEMS, items.toString())
                .apply();
        TripUiBus.notifyChanged();
    }

    /**
     * Removes from the front, which holds the earliest-appended items, until the size is at most
     * MAX_ITEMS.
     */
    private static void trim(JSONArray items) throws JSONException {
        while (items.length() > MAX_ITEMS) {
            items.remove(0);
        }
    }

    /**
     * Removes, in place, items whose publish time is unknown or at least LIVE_CARD_WINDOW_MS old;
     * the caller persists the result.
     */
    private static void pruneExpiredLiveItems(
            JSONArray items,
            long now
    ) {
        // 即時每日歷史與正式報表分開保存；
        // 這裡只清除已過 10 分鐘的即時候選，不能刪永久記錄。
        for (int index = items.length() - 1; index >= 0; index--) {
            JSONObject item = items.optJSONObject(index);
            // Null slots give 0 and are removed along with expired items; scanning backwards keeps
            // indexes valid while removing.
            long publishedAt = livePublishedAt(item);
            if (publishedAt <= 0L
                    || now - publishedAt >= LIVE_CARD_WINDOW_MS) {
                items.remove(index);
            }
        }
    }

    /**
     * Publish time of a live item: publishedAt if positive, else sourceReceivedAt if positive,
     * else time; 0 for null or when none is set.
     */
    private static long livePublishedAt(JSONObject item) {
        if (item == null) {
            return 0L;
        }
        long publishedAt = item.optLong("publishedAt", 0L);
        if (publishedAt > 0L) {
            return publishedAt;
        }
        long receivedAt = item.optLong("sourceReceivedAt", 0L);
        return receivedAt > 0L
                ? receivedAt
                : item.optLong("time", 0L);
    }

    /**
     * Sort order for live cards. Cards without a finite pickup distance that were published under
     * 20 s ago come first; next, cards with distances, nearest first; then the rest. Ties go to
     * the latest publish time.
     */
    private static final Comparator<Entry> ENTRY_ORDER = (left, right) -> {
        boolean leftDistance = isFinite(left.pickupKm);
        boolean rightDistance = isFinite(right.pickupKm);
        long now = System.currentTimeMillis();
        long leftPublished = left.publishedAt > 0L ? left.publishedAt : left.time;
        long rightPublished = right.publishedAt > 0L ? right.publishedAt : right.time;
        // Example: card A has no distance and is 5 s old, card B is 2 km away → A first. Once A is
        // over 20 s old, B comes first because cards with distances come before those without.
        boolean leftFlowing = !leftDistance && now - leftPublished < 20_000L;
        boolean rightFlowing = !rightDistance && now - rightPublished < 20_000L;
        if (leftFlowing != rightFlowing) {
            return leftFlowing ? -1 : 1;
        }
        // Double.compare handles equal distances by returning 0, which falls through to the
        // publish-time tie-break below.
        if (leftDistance && rightDistance) {
            int distance = Double.compare(left.pickupKm, right.pickupKm);
            if (distance != 0) {
                return distance;
            }
        } else if (leftDistance != rightDistance) {
            return leftDistance ? -1 : 1;
        }
        // Arguments are reversed so the later publish time sorts first.
        return Long.compare(rightPublished, leftPublished);
    };

    /**
     * Stores a finite double, or removes the key for NaN or infinity. Readers then see "absent",
     * which Entry.from turns into NaN.
     */
    private static void putFinite(JSONObject item, String key, double value)
            throws JSONException {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            item.remove(key);
        } else {
            item.put(key, value);
        }
    }

    private static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Loose group match on normalized names: both must be non-empty and either equal, or one of at
     * least six characters must appear inside the other. Example: "abcdef" matches "abcdefgh";
     * "abc" does not match "abcd".
     */
    private static boolean groupsMatch(String a, String b) {
        if (a.isEmpty() || b.isEmpty()) {
            return false;
        }
        return a.equals(b)
                || (a.length() >= 6 && b.contains(a))
                || (b.length() >= 6 && a.contains(b));
    }

    /**
     * Normalizes names and places for comparison: maps one character variant to the other, strips
     * whitespace, full-width spaces and the ellipsis character, and lower-cases. Punctuation other
     * than the ellipsis is kept.
     */
    private static String normalize(String value) {
        return value == null
                ? ""
                : value.replace('臺', '台')
                .replaceAll("[\\s　…]", "")
                .toLowerCase(Locale.TAIWAN);
    }
}
