/*
 * Holds one order read from a message and derives its timing label and comparison keys. The
 * constructor trims each text field and turns null into empty, so later checks test emptiness
 * rather than null. A non-empty scheduled time marks a reservation, and address reliability is
 * left to AddressConfidence. Three hex keys hash the normalized endpoints, time and fare at
 * falling levels of detail, so callers can match orders more or less strictly.
 */
package tw.jalrodor.tripalert.core;

import java.util.Objects;

public final class ParsedOrder {
    private final String pickup;
    private final String dropoff;
    private final String scheduledTime;
    private final Integer explicitFare;
    private final String rawText;

    public ParsedOrder(String pickup, String dropoff, String scheduledTime, Integer explicitFare, String rawText) {
        this.pickup = safe(pickup);
        this.dropoff = safe(dropoff);
        this.scheduledTime = safe(scheduledTime);
        this.explicitFare = explicitFare;
        this.rawText = safe(rawText);
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    public String getPickup() { return pickup; }
    public String getDropoff() { return dropoff; }
    public String getScheduledTime() { return scheduledTime; }
    public Integer getExplicitFare() { return explicitFare; }
    public String getRawText() { return rawText; }

    public boolean isReservation() { return !scheduledTime.isEmpty(); }

    public String timingLabel() {
        if (!isReservation()) return "即時";
        return scheduledTime.isEmpty() ? "預約" : "預約 " + scheduledTime;
    }

    public boolean hasPickup() { return !pickup.isEmpty(); }
    public boolean hasDropoff() { return !dropoff.isEmpty(); }
    public boolean hasBothEndpoints() { return hasPickup() && hasDropoff(); }
    public boolean hasReliablePickup() { return hasPickup() && AddressConfidence.isReliable(pickup); }
    public boolean hasReliableDropoff() { return hasDropoff() && AddressConfidence.isReliable(dropoff); }

    /**
     * Only this key includes the fare, so the same route and time with another fare, or with none,
     * gives a different key; Objects.hash accepts the null fare.
     */
    public String stableKey() {
        return Integer.toHexString(Objects.hash(
                normalize(pickup),
                normalize(dropoff),
                scheduledTime,
                explicitFare));
    }

    public String crossGroupKey() {
        return Integer.toHexString(Objects.hash(normalize(pickup), normalize(dropoff), scheduledTime));
    }

    public String correlationKey() {
        return Integer.toHexString(Objects.hash(normalize(pickup), scheduledTime));
    }

    /**
     * Example: "臺北市 中正路, 1號" becomes "台北市中正路1號", so differences in spacing and punctuation do not
     * change the keys.
     */
    private static String normalize(String value) {
        return safe(value)
                .replace('臺', '台')
                .replaceAll("[\\s　,，。.-]", "")
                .toLowerCase();
    }
}
