package tw.jalrodor.tripalert;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps one automatic backup file of the report ledger, in the app's external files folder (its
 * files folder when there is none). It imports back with HistoryStore.importBackupJson.
 */
public final class HistoryBackupManager {
    private static final String BACKUP_FILE = "tripalert_auto_backup.json";
    private static final AtomicReference<String> PENDING = new AtomicReference<>();
    private static final Executor WRITER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "tripalert-backup");
        thread.setDaemon(true);
        return thread;
    });

    private HistoryBackupManager() {
    }

    /**
     * Writes on a background thread. A burst of calls is written once, with the newest JSON.
     */
    public static void scheduleAutoBackup(Context context, String json) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (PENDING.getAndSet(json) == null) {
            WRITER.execute(() -> write(backupFile(app), PENDING.getAndSet(null)));
        }
    }

    private static File backupFile(Context context) {
        File folder = context.getExternalFilesDir(null);
        return new File(folder != null ? folder : context.getFilesDir(), BACKUP_FILE);
    }

    private static void write(File file, String json) {
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream stream = null;
        try {
            stream = atomicFile.startWrite();
            stream.write(json.getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(stream);
        } catch (IOException ignored) {
            if (stream != null) {
                atomicFile.failWrite(stream);
            }
        }
    }
}
