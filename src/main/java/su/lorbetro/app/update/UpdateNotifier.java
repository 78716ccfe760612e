/*
 * Posts one low-priority notification whose tap opens the installer confirmation intent, as the
 * path used when the app is hidden. showInstallConfirmation returns false when posting is not
 * possible: permission is missing, notifications are off, or notify throws SecurityException. The
 * coordinator records a prompt only on true. Posting and cancelling share one fixed id, so a new
 * prompt replaces the old one and cancel removes it.
 */
package su.lorbetro.app.update;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import su.lorbetro.app.R;

// Запасной показ вопроса на установку уведомлением, когда приложение
// скрыто.
final class UpdateNotifier {
    private static final String CHANNEL_ID = "app_updates";
    /**
     * Shared by notify, cancel and the PendingIntent request code.
     */
    private static final int NOTIFICATION_ID = 0x5054;

    private final Context context;

    UpdateNotifier(Context context) {
        this.context = context.getApplicationContext();
    }

    boolean showInstallConfirmation(Intent confirmationIntent) {
        if (!canNotify()) {
            return false;
        }
        ensureChannel();
        // FLAG_UPDATE_CURRENT makes the notification carry the newest confirmation intent; it is
        // immutable because nothing fills it in later.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pending = PendingIntent.getActivity(
                context, NOTIFICATION_ID, confirmationIntent, flags);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.update_ready_title))
                .setContentText(context.getString(R.string.update_ready_text))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setContentIntent(pending);
        try {
            NotificationManagerCompat.from(context)
                    .notify(NOTIFICATION_ID, builder.build());
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    void cancel() {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }

    private boolean canNotify() {
        // From Android 13, the runtime POST_NOTIFICATIONS grant is required; before that, only the
        // app-level switch counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean granted = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                return false;
            }
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Creating an existing channel again is harmless, so this runs before every post; before
     * Android O, channels do not exist.
     */
    private void ensureChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.update_channel_name),
                    NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }
}
