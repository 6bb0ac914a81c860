/*
 * Turns a press on one of the alert's controls into its action, chosen by the intent's action
 * string. A report is built from the sender, address and report_suffix extras, recorded in the
 * history and copied to the clipboard. Navigate opens a geo: view of the address. Open-source
 * fires the chat's content intent, which TripNotificationListener kept under the notification key
 * in source_key.
 */
package tw.jalrodor.tripalert;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import tw.jalrodor.tripalert.core.ReportDraft;

/**
 * Handles the alert's buttons: report an ETA, navigate to the pickup, open the source chat.
 */
public class AlertActionReceiver extends BroadcastReceiver {
    /**
     * Actions are compared with equals, so the intents sent here must carry exactly these strings;
     * any other action does nothing.
     */
    static final String REPORT_TIME = "tw.jalrodor.tripalert.REPORT_TIME";
    static final String NAVIGATE = "tw.jalrodor.tripalert.NAVIGATE";
    static final String OPEN_SOURCE = "tw.jalrodor.tripalert.OPEN_SOURCE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String sourceKey = intent.getStringExtra("source_key");
        String address = intent.getStringExtra("address");
        if (REPORT_TIME.equals(action)) {
            String sender = intent.getStringExtra("sender");
            String report = ReportDraft.plainText(sender, address, intent.getStringExtra("report_suffix"));
            // The report is recorded before the clipboard call, so the history keeps it even if
            // that call throws.
            HistoryStore.markMyReport(context, sourceKey, address, sender, report);
            // The driver pastes the report into the chat.
            context.getSystemService(ClipboardManager.class)
                    .setPrimaryClip(ClipData.newPlainText("TripAlert", report));
        } else if (NAVIGATE.equals(action)) {
            // A null address becomes an empty query, and Uri.encode keeps characters such as
            // spaces or & inside q. The new-task flag is needed because a receiver's context is
            // not an activity.
            Intent maps = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("geo:0,0?q=" + Uri.encode(address == null ? "" : address)))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(maps);
        } else if (OPEN_SOURCE.equals(action)) {
            PendingIntent source = TripNotificationListener.sourceIntent(sourceKey);
            try {
                // A missing intent takes the cancelled path, so both cases show the same toast.
                if (source == null) throw new PendingIntent.CanceledException();
                source.send();
            } catch (PendingIntent.CanceledException gone) {
                Toast.makeText(context, "無法開啟來源聊天室", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
