/*
 * Enqueues UpdateWorker in WorkManager under three unique names: a periodic check every
 * CHECK_INTERVAL_HOURS, a one-off check on app open, and a one-off run that waits for an unmetered
 * network. KEEP drops a new request while work of that name is still pending or running.
 * rescheduleAfterAppUpdate uses UPDATE, so the periodic work takes the current request settings.
 * Every request needs network and not-low storage, and retries back off exponentially from
 * RETRY_BACKOFF_MINUTES.
 */
package su.lorbetro.app.update;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

// Политика расписаний WorkManager для проверки обновлений.
final class UpdateScheduler {
    private static final String PERIODIC_WORK = "app-update-periodic";
    private static final String STARTUP_WORK = "app-update-startup";
    private static final String UNMETERED_WORK = "app-update-unmetered";

    private UpdateScheduler() {
    }

    static void schedulePeriodic(Context context) {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK, ExistingPeriodicWorkPolicy.KEEP, periodicRequest());
    }

    /**
     * Repeated opens while the previous check is still pending add no second check.
     */
    static void checkOnAppOpen(Context context) {
        WorkManager.getInstance(context).enqueueUniqueWork(
                STARTUP_WORK, ExistingWorkPolicy.KEEP,
                oneTimeRequest(NetworkType.CONNECTED));
    }

    /**
     * Applies the periodic request as now built to the existing work instead of keeping its old
     * definition.
     */
    static void rescheduleAfterAppUpdate(Context context) {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK, ExistingPeriodicWorkPolicy.UPDATE, periodicRequest());
    }

    static void downloadWhenUnmetered(Context context) {
        // Runs only once an unmetered network is available; this request is also deduplicated by
        // KEEP.
        WorkManager.getInstance(context).enqueueUniqueWork(
                UNMETERED_WORK, ExistingWorkPolicy.KEEP,
                oneTimeRequest(NetworkType.UNMETERED));
    }

    private static PeriodicWorkRequest periodicRequest() {
        return new PeriodicWorkRequest.Builder(
                UpdateWorker.class, UpdateConfig.CHECK_INTERVAL_HOURS, TimeUnit.HOURS)
                .setConstraints(networkConstraint(NetworkType.CONNECTED))
                .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL, UpdateConfig.RETRY_BACKOFF_MINUTES, TimeUnit.MINUTES)
                .build();
    }

    private static OneTimeWorkRequest oneTimeRequest(NetworkType networkType) {
        return new OneTimeWorkRequest.Builder(UpdateWorker.class)
                .setConstraints(networkConstraint(networkType))
                .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL, UpdateConfig.RETRY_BACKOFF_MINUTES, TimeUnit.MINUTES)
                .build();
    }

    private static Constraints networkConstraint(NetworkType networkType) {
        return new Constraints.Builder()
                .setRequiredNetworkType(networkType)
                // Не запускаемся, когда на устройстве мало места.
                .setRequiresStorageNotLow(true)
                .build();
    }
}
