/*
 * Immutable result of a quick fare estimate, tagged with where the fare came from. The factories
 * set straightLineKm to NaN unless the fare came from district centroids, and none() uses -1 as
 * the fare.
 */
package tw.jalrodor.tripalert.core;

public final class QuickEstimate {
    public enum Source { MESSAGE_FARE, DISTRICT_CENTROID, NONE }

    public final Source source;
    public final double straightLineKm;
    /** 車資；無估算來源時為 -1。 */
    public final int estimatedFare;

    private QuickEstimate(Source source, double straightLineKm, int estimatedFare) {
        this.source = source;
        this.straightLineKm = straightLineKm;
        this.estimatedFare = estimatedFare;
    }

    public static QuickEstimate fromMessageFare(int fare) {
        return new QuickEstimate(Source.MESSAGE_FARE, Double.NaN, fare);
    }

    public static QuickEstimate fromDistricts(double km, int fare) {
        return new QuickEstimate(Source.DISTRICT_CENTROID, km, fare);
    }

    public static QuickEstimate none() {
        return new QuickEstimate(Source.NONE, Double.NaN, -1);
    }

    /**
     * A negative fare passed to fromMessageFare also reads as no estimate.
     */
    public boolean hasEstimate() {
        return estimatedFare >= 0;
    }
}
