/*
 * Reads one private SharedPreferences file: each getter returns the stored value or a fixed
 * default, and shouldDisplay applies the optional display limits. Nothing here writes; the key
 * constants are package-visible so other classes can use the same names.
 */
package tw.jalrodor.tripalert;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The driver's settings, read from SharedPreferences with their defaults.
 */
public final class AppSettings {
    static final String PREFS = "tripalert_settings";
    static final String FAT_THRESHOLD = "fat_threshold";
    static final String SUPER_FAT_THRESHOLD = "super_fat_threshold";
    static final String MAX_PICKUP_MINUTES = "max_pickup_minutes";
    static final String FAT_SOUND_STYLE = "fat_sound_style";
    static final String ROUTE_FACTOR = "route_factor";
    static final String BASE_FARE = "base_fare";
    static final String PER_KM = "per_km";
    static final String DISPLAY_MAX_PICKUP_KM = "display_max_pickup_km";
    static final String DISPLAY_MAX_PICKUP_MINUTES = "display_max_pickup_minutes";
    static final String DISPLAY_MIN_FARE = "display_min_fare";

    private final SharedPreferences prefs;

    public AppSettings(Context context) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public int fatThreshold() {
        return prefs.getInt(FAT_THRESHOLD, 400);
    }

    public int superFatThreshold() {
        return prefs.getInt(SUPER_FAT_THRESHOLD, 1000);
    }

    public int maxPickupMinutes() {
        return prefs.getInt(MAX_PICKUP_MINUTES, 15);
    }

    public int fatSoundStyle() {
        return prefs.getInt(FAT_SOUND_STYLE, 0);
    }

    public double routeFactor() {
        // Stored as a float and widened, so the 1.3 default reaches callers as about 1.2999999523.
        return prefs.getFloat(ROUTE_FACTOR, 1.3f);
    }

    public int baseFare() {
        return prefs.getInt(BASE_FARE, 100);
    }

    public int perKm() {
        return prefs.getInt(PER_KM, 25);
    }

    /**
     * The live-card filter. Only the limits that are set apply, and unknown values (NaN, -1)
     * always pass.
     */
    public boolean shouldDisplay(double pickupKm, int pickupMinutes, int fare) {
        // A limit counts only when its key exists; without the contains check the 0 default would
        // hide every positive distance. With a 5 km limit, 6.2 km is hidden and NaN passes.
        if (prefs.contains(DISPLAY_MAX_PICKUP_KM) && !Double.isNaN(pickupKm)
                && pickupKm > prefs.getFloat(DISPLAY_MAX_PICKUP_KM, 0f)) return false;
        if (prefs.contains(DISPLAY_MAX_PICKUP_MINUTES) && pickupMinutes >= 0
                && pickupMinutes > prefs.getInt(DISPLAY_MAX_PICKUP_MINUTES, 0)) return false;
        // An unknown fare of -1 passes. With a minimum of 400, a fare of 350 is hidden and 400 is
        // shown.
        return !(prefs.contains(DISPLAY_MIN_FARE) && fare >= 0
                && fare < prefs.getInt(DISPLAY_MIN_FARE, 0));
    }
}
