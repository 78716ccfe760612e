package su.lorbetro.app.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Checks whether the current Android policy can permit PackageInstaller to avoid the
 * user confirmation screen.  The predicate is deliberately conservative: declaring a
 * requirement is not runtime proof that {@code USER_ACTION_NOT_REQUIRED} will be
 * accepted, so callers must still treat STATUS_PENDING_USER_ACTION as a valid result.
 */
final class SilentInstallPolicy {

    private SilentInstallPolicy() {}

    /**
     * True only on Android 12+, when installs may be requested and no other installer owns
     * updates.
     */
    static boolean isSilentInstallExpected(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        // False until the user has allowed this app to install packages.
        if (!packageManager.canRequestPackageInstalls()) {
            return false;
        }
        return !isUpdateOwnedByAnotherInstaller(context);
    }

    private static boolean isUpdateOwnedByAnotherInstaller(Context context) {
        // Update ownership exists only from Android 14; earlier releases have no owner to conflict
        // with.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return false;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            String owner = packageManager.getInstallSourceInfo(context.getPackageName())
                    .getUpdateOwnerPackageName();
            return owner != null && !owner.equals(context.getPackageName());
        } catch (PackageManager.NameNotFoundException ignored) {
            // An unreadable install source is treated as not owned by another installer.
            return false;
        }
    }
}
