package tw.jalrodor.tripalert.core;

public final class FareCalculator {
    public enum Band { NORMAL, FAT, SUPER_FAT }

    private FareCalculator() {
    }

    public static Band band(int fare, int fatThreshold, int superFatThreshold) {
        if (fare >= superFatThreshold) return Band.SUPER_FAT;
        return fare >= fatThreshold ? Band.FAT : Band.NORMAL;
    }

    /**
     * Leads a sounding alert's title and names the threshold as the channels do, e.g. "400+ 近單".
     */
    public static String bandLabel(Band band, int fatThreshold, int superFatThreshold) {
        return band == Band.SUPER_FAT
                ? superFatThreshold + "+ 超肥近單"
                : fatThreshold + "+ 近單";
    }

    /**
     * Base fare plus whole kilometres, rounded up, times perKm. The straight line is stretched by
     * routeFactor; factors below 1 count as 1. NaN or negative km gives -1.
     */
    public static int estimate(double km, double routeFactor, int baseFare, int perKm) {
        if (Double.isNaN(km) || km < 0d) return -1;
        double roadKm = km * Math.max(1d, routeFactor);
        return baseFare + (int) Math.ceil(roadKm) * perKm;
    }
}
