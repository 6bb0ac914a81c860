package tw.jalrodor.tripalert.core;

/**
 * Immutable latitude and longitude in degrees.
 */
public final class GeoPoint {
    public final double lat;
    public final double lon;

    public GeoPoint(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }
}
