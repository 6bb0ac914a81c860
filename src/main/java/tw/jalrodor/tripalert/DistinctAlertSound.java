package tw.jalrodor.tripalert;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

/**
 * The app's only audible alert: every notification channel is silent. Each style is one short
 * tone pattern on the notification stream.
 */
public final class DistinctAlertSound {
    private static final int[] STYLE_TONES = {
            ToneGenerator.TONE_PROP_BEEP2,
            ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD,
            ToneGenerator.TONE_CDMA_HIGH_PBX_SS
    };
    private static final int DURATION_MS = 900;

    private DistinctAlertSound() {
    }

    public static void play(int style) {
        int tone = STYLE_TONES[Math.floorMod(style, STYLE_TONES.length)];
        try {
            ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            generator.startTone(tone, DURATION_MS);
            new Handler(Looper.getMainLooper()).postDelayed(generator::release, DURATION_MS + 200L);
        } catch (RuntimeException ignored) {
            // ToneGenerator throws when the audio system has no free track; the alert still shows.
        }
    }
}
