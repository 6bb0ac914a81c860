/*
 * Holds the values one final alert is drawn from, each set once. The listener's final pass always
 * passes false for roadDistances and trafficAware, since its distances are straight lines. coarse
 * marks a district-centre fallback.
 */
package tw.jalrodor.tripalert;

import tw.jalrodor.tripalert.core.ParsedOrder;

/**
 * The computed trip behind a final alert. fare is -1 and pickupMinutes -1 when unknown; the
 * distances are NaN when unknown.
 */
public final class TripResult {
    public final ParsedOrder order;
    public final int fare;
    public final double tripKm;
    public final double pickupKm;
    public final int pickupMinutes;
    public final boolean roadDistances;
    public final boolean trafficAware;
    public final boolean coarse;

    public TripResult(
            ParsedOrder order,
            int fare,
            double tripKm,
            double pickupKm,
            int pickupMinutes,
            boolean roadDistances,
            boolean trafficAware,
            boolean coarse
    ) {
        this.order = order;
        this.fare = fare;
        this.tripKm = tripKm;
        this.pickupKm = pickupKm;
        this.pickupMinutes = pickupMinutes;
        this.roadDistances = roadDistances;
        this.trafficAware = trafficAware;
        this.coarse = coarse;
    }
}
