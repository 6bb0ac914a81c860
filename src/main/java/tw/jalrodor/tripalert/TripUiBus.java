package tw.jalrodor.tripalert;

/**
 * The store's change signal. The app has no screen, so nothing listens for it yet.
 */
public final class TripUiBus {
    private TripUiBus() {
    }

    public static void notifyChanged() {
    }
}
