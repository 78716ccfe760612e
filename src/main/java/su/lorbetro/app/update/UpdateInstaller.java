/*
 * Writes an APK into a new full-install PackageInstaller session for the app's own package,
 * commits it and returns the session id. The result arrives later as a broadcast through a
 * PendingIntent tied to that id and carrying the version code. Before each new session, the app's
 * earlier sessions are abandoned. Any IO or runtime failure while writing abandons the new session
 * and is rethrown as IOException, so a failed attempt leaves no half-written session behind.
 */
package su.lorbetro.app.update;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Устанавливает APK через PackageInstaller. Состояние сессии ведёт
// UpdateCoordinator; перед новой сессией старые сессии приложения
// бросаются.
final class UpdateInstaller {
    private static final String TAG = "PrimeTimeUpdate";
    /**
     * The whole APK is written as one entry under this name.
     */
    private static final String SPLIT_NAME = "base.apk";

    private final Context context;

    UpdateInstaller(Context context) {
        this.context = context.getApplicationContext();
    }

    // Возвращает идентификатор созданной сессии. Коммит асинхронный:
    // результат придёт в InstallStatusReceiver.
    int commit(File apk, int versionCode) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        abandonOwnSessions(installer);
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        // The size is passed ahead so the system can check space before bytes arrive.
        params.setSize(apk.length());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // На S+ просим обновить без подтверждения, если система это
            // позволяет.
            params.setRequireUserAction(
                    PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = new FileInputStream(apk)) {
                // The write is opened at offset 0 with the exact file length. Bytes are copied in
                // 64 KiB chunks until EOF, then fsync makes them durable before commit.
                try (OutputStream out = session.openWrite(
                        SPLIT_NAME, 0, apk.length())) {
                    byte[] buffer = new byte[64 * 1024];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    session.fsync(out);
                }
            }
            // Returns right away; the install outcome comes only through the status receiver.
            session.commit(statusReceiver(sessionId, versionCode));
            return sessionId;
        } catch (IOException | RuntimeException e) {
            safeAbandon(installer, sessionId);
            // RuntimeException is wrapped so callers handle just IOException; the coordinator logs
            // it and leaves its state for a later retry.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    void abandonOwnSessions() {
        abandonOwnSessions(context.getPackageManager().getPackageInstaller());
    }

    private void abandonOwnSessions(PackageInstaller installer) {
        for (PackageInstaller.SessionInfo session : installer.getMySessions()) {
            safeAbandon(installer, session.getSessionId());
        }
    }

    /**
     * A session that is gone or not owned only logs, so a cleanup loop goes on with the remaining
     * sessions.
     */
    private static void safeAbandon(PackageInstaller installer, int sessionId) {
        try {
            installer.abandonSession(sessionId);
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Cannot abandon session " + sessionId, e);
        }
    }

    private IntentSender statusReceiver(int sessionId, int versionCode) {
        Intent intent = new Intent(context, InstallStatusReceiver.class)
                .putExtra(InstallStatusReceiver.EXTRA_VERSION_CODE, versionCode);
        // PackageInstaller дописывает extras со статусом, поэтому на S+
        // нужен FLAG_MUTABLE.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        // Using the session id as request code gives each session its own PendingIntent, so
        // FLAG_UPDATE_CURRENT cannot overwrite the extras of a different session.
        PendingIntent pending = PendingIntent.getBroadcast(context, sessionId, intent, flags);
        return pending.getIntentSender();
    }
}
