package tw.jalrodor.tripalert.core;

public final class AlertDecision {
    private AlertDecision() {
    }

    /**
     * Sounds only for a fare that reaches the threshold with a known pickup time (not negative)
     * within the maximum.
     */
    public static boolean shouldSound(int fare, int fatThreshold, int pickupMinutes, int maxPickupMinutes) {
        return fare >= 0
                && fare >= fatThreshold
                && pickupMinutes >= 0
                && pickupMinutes <= maxPickupMinutes;
    }
}
