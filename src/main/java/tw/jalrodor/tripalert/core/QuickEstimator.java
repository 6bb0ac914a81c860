/*
 * Estimates a fare from the straight-line distance between the district centroids of an order's
 * pickup and dropoff, then prices it with FareCalculator. A missing or unreliable endpoint, or
 * either centroid lookup returning null, yields QuickEstimate.none() instead of a partial result.
 */
package tw.jalrodor.tripalert.core;

public final class QuickEstimator {
    private QuickEstimator() {
    }

    public static QuickEstimate estimate(ParsedOrder order, double routeFactor, int baseFare, int perKm) {
        // District centroids are an area-level estimate; only use them when both
        // endpoints are present and reliable.
        if (!order.hasBothEndpoints()
                || !order.hasReliablePickup()
                || !order.hasReliableDropoff()) return QuickEstimate.none();
        GeoPoint pickup = DistrictCentroids.expectedRegion(order.getPickup());
        GeoPoint dropoff = DistrictCentroids.expectedRegion(order.getDropoff());
        if (pickup == null || dropoff == null) return QuickEstimate.none();
        double km = DistanceMath.kilometers(pickup, dropoff);
        int fare = FareCalculator.estimate(km, routeFactor, baseFare, perKm);
        return QuickEstimate.fromDistricts(km, fare);
    }
}
