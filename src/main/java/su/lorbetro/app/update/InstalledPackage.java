package su.lorbetro.app.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

/** PackageManager lookups for the installed app and for APK archives. */
final class InstalledPackage {

    /**
     * Static helpers only; never instantiated.
     */
    private InstalledPackage() {
    }

    /** Metadata for the installed app, using the API 33+ flags overload where available. */
    static PackageInfo info(Context context, int flags) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        // API 33 adds the PackageInfoFlags overloads; older releases take the int flags directly.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? pm.getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(flags))
                : pm.getPackageInfo(context.getPackageName(), flags);
    }

    /** Metadata of an APK file on disk, or null when it cannot be parsed. */
    static PackageInfo archiveInfo(Context context, File apk, int flags) {
        PackageManager pm = context.getPackageManager();
        String path = apk.getAbsolutePath();
        // Same split as info(); the caller must handle a null result.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? pm.getPackageArchiveInfo(path, PackageManager.PackageInfoFlags.of(flags))
                : pm.getPackageArchiveInfo(path, flags);
    }
}
