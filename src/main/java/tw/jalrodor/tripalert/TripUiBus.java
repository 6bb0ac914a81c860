package tw.jalrodor.tripalert;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The store's change signal: every registered listener runs on each change.
 */
public final class TripUiBus {
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    private TripUiBus() {
    }

    public static void register(Runnable listener) {
        LISTENERS.add(listener);
    }

    public static void notifyChanged() {
        for (Runnable listener : LISTENERS) {
            listener.run();
        }
    }
}
