package su.lorbetro.app.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

/**
 * Receives the {@code PackageInstaller} session outcome and hands it to
 * {@link UpdateCoordinator}; after the app itself has been replaced, reschedules the periodic check.
 */
public final class InstallStatusReceiver extends BroadcastReceiver {

    private static final String TAG = "PrimeTimeUpdate";
    static final String EXTRA_VERSION_CODE = "su.lorbetro.app.update.VERSION_CODE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The manifest also routes the system's "this app was replaced" broadcast here.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            UpdateScheduler.rescheduleAfterAppUpdate(context);
            return;
        }
        // A missing status defaults to failure; a missing session id is -1 and a missing version
        // code is 0.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        int versionCode = intent.getIntExtra(EXTRA_VERSION_CODE, 0);
        Log.i(TAG, "Session " + sessionId + " status " + status + ": "
                + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));

        Intent confirmation = status == PackageInstaller.STATUS_PENDING_USER_ACTION
                ? confirmationOf(intent) : null;
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION && confirmation == null) {
            // Without a confirmation intent the user cannot proceed; treat it as a failure.
            status = PackageInstaller.STATUS_FAILURE;
        }

        // goAsync keeps the broadcast alive past onReceive; the coordinator receives
        // result::finish to end it once it has handled the status.
        final PendingResult result = goAsync();
        UpdateCoordinator.get(context).onInstallStatus(
                sessionId, versionCode, status, confirmation, result::finish);
    }

    private static Intent confirmationOf(Intent intent) {
        // API 33 adds the typed overload; earlier releases only have the untyped one.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                : intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
