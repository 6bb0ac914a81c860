package tw.jalrodor.tripalert.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognizes another driver's short claim reply, in the form ReportDraft.plainText writes:
 * "@王大明 中壢8", "中壢 8分", "中壢0".
 */
public final class OrderClaimDetector {
    private static final int MAX_REPLY_LENGTH = 30;
    private static final Pattern MINUTES = Pattern.compile("(?<!\\d)(\\d{1,2})\\s*(?:分鐘|分)?$");
    private static final Pattern TAKE_CUE = Pattern.compile("我接|接了|我來|已接");
    private static final Pattern ORDER_POST = Pattern.compile("上車|下車|[$＄]");

    private OrderClaimDetector() {
    }

    /**
     * Minutes are the number that ends the reply (-1 when none). A mention or a "taking it" phrase
     * is an explicit cue. Long or multi-line text and order posts are never valid.
     */
    public static Signal detect(String text) {
        String value = text == null ? "" : text.trim();
        if (value.isEmpty()
                || value.length() > MAX_REPLY_LENGTH
                || value.contains("\n")
                || ORDER_POST.matcher(value).find()) {
            return new Signal(value, false, false, -1);
        }
        boolean explicitCue = value.indexOf('@') >= 0 || value.indexOf('＠') >= 0
                || TAKE_CUE.matcher(value).find();
        Matcher matcher = MINUTES.matcher(value);
        int minutes = matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
        return new Signal(value, minutes >= 0 || explicitCue, explicitCue, minutes);
    }

    public static final class Signal {
        public final boolean valid;
        public final boolean explicitCue;
        public final int minutes;
        private final String normalizedText;

        private Signal(String text, boolean valid, boolean explicitCue, int minutes) {
            this.normalizedText = ReportDraft.normalizeForMatch(text);
            this.valid = valid;
            this.explicitCue = explicitCue;
            this.minutes = minutes;
        }

        public boolean mentionsRegion(String region) {
            String wanted = ReportDraft.normalizeForMatch(region);
            return !wanted.isEmpty() && normalizedText.contains(wanted);
        }

        public boolean mentions(String sender) {
            String query = ReportDraft.mentionQuery(sender);
            return !query.isEmpty() && normalizedText.contains(query);
        }
    }
}
