package tw.jalrodor.tripalert;

import java.util.regex.Pattern;

/**
 * Which copy of one route posted in several groups is kept; higher wins.
 */
public final class GroupPriority {
    private static final Pattern DISPATCH_COUNTER = Pattern.compile("即時(?:單)?\\s*\\d+\\s*預約(?:單)?\\s*\\d+");

    private GroupPriority() {
    }

    /**
     * A dispatch account, whose name carries the "即時n預約m" counter, ranks 2; another named
     * sender 1; a blank sender 0.
     */
    public static int rank(String group, String sender, String raw) {
        if (sender == null || sender.trim().isEmpty()) return 0;
        return DISPATCH_COUNTER.matcher(sender).find() ? 2 : 1;
    }
}
