package tw.jalrodor.tripalert;

import java.util.Objects;

/**
 * One chat message read from another app's notification. Strings are never null.
 */
public final class NotificationPayload {
    public final String sourceKey;
    public final long postedAt;
    public final String group;
    public final String sender;
    public final String text;
    public final boolean directMessage;

    public NotificationPayload(
            String sourceKey,
            long postedAt,
            String group,
            String sender,
            String text,
            boolean directMessage
    ) {
        this.sourceKey = sourceKey == null ? "" : sourceKey;
        this.postedAt = postedAt;
        this.group = group == null ? "" : group;
        this.sender = sender == null ? "" : sender;
        this.text = text == null ? "" : text;
        this.directMessage = directMessage;
    }

    /**
     * The same group, sender and text give the same fingerprint, so a repeated receipt of one
     * message can be recognized.
     */
    public String fingerprint() {
        return Integer.toHexString(Objects.hash(group.trim(), sender.trim(), text.trim()));
    }
}
