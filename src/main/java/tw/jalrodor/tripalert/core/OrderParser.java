package tw.jalrodor.tripalert.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a dispatch post: "上車：…" is the pickup, "下車：…" the dropoff, "$800" the posted fare and
 * "預約 …" the scheduled time, each on its own line.
 */
public final class OrderParser {
    private static final Pattern PICKUP = Pattern.compile("^\\s*上車\\s*[:：]\\s*(.*\\S)", Pattern.MULTILINE);
    private static final Pattern DROPOFF = Pattern.compile("^\\s*下車\\s*[:：]\\s*(.*\\S)", Pattern.MULTILINE);
    private static final Pattern FARE = Pattern.compile("[$＄]\\s*(\\d{1,6})");
    private static final Pattern SCHEDULE = Pattern.compile("預約[\\s:：]*(\\S[^\\n]*)");

    private OrderParser() {
    }

    /**
     * Returns null when the text has no pickup line.
     */
    public static ParsedOrder parse(String text) {
        String pickup = first(PICKUP, text);
        if (pickup == null) return null;
        String fare = first(FARE, text);
        return new ParsedOrder(
                pickup,
                first(DROPOFF, text),
                first(SCHEDULE, text),
                fare == null ? null : Integer.valueOf(fare),
                text
        );
    }

    private static String first(Pattern pattern, String text) {
        if (text == null) return null;
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }
}
