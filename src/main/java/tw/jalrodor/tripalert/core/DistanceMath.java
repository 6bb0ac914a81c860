/*
 * Computes the haversine great-circle distance between points in degrees.
 */
package tw.jalrodor.tripalert.core;

public final class DistanceMath {
    private static final double EARTH_RADIUS_KM = 6371.0088d;

    private DistanceMath() {
    }

    /**
     * Great-circle (haversine) distance in km.
     */
    public static double kilometers(GeoPoint from, GeoPoint to) {
        double dLat = Math.toRadians(to.lat - from.lat);
        double dLon = Math.toRadians(to.lon - from.lon);
        double h = Math.sin(dLat / 2d) * Math.sin(dLat / 2d)
                + Math.cos(Math.toRadians(from.lat)) * Math.cos(Math.toRadians(to.lat))
                * Math.sin(dLon / 2d) * Math.sin(dLon / 2d);
        // min(1, …) keeps asin defined when rounding pushes h just above 1.
        return 2d * EARTH_RADIUS_KM * Math.asin(Math.min(1d, Math.sqrt(h)));
    }
}
