/*
 * Converts a distance into whole pickup minutes at an assumed 38 km/h plus 2 fixed minutes; a NaN
 * or negative distance gives -1.
 */
package tw.jalrodor.tripalert.core;

public final class PickupTimeEstimator {
    private static final double ASSUMED_SPEED_KMH = 38d;
    private static final double FIXED_MINUTES = 2d;

    private PickupTimeEstimator() {
    }

    public static int fromStraightLineKm(double straightLineKm, double routeFactor) {
        if (Double.isNaN(straightLineKm) || straightLineKm < 0d) return -1;
        return fromRoadKm(straightLineKm * Math.max(1d, routeFactor));
    }

    public static int fromRoadKm(double roadKm) {
        if (Double.isNaN(roadKm) || roadKm < 0d) return -1;
        // Example: 5 km gives 2 + 5 / 38 * 60 ≈ 9.9, rounded up to 10; 0 km gives 2.
        double minutes = FIXED_MINUTES + (roadKm / ASSUMED_SPEED_KMH) * 60d;
        return Math.max(1, (int) Math.ceil(minutes));
    }
}
