package su.lorbetro.app.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.pm.PackageInfoCompat;

import java.io.File;
import java.io.IOException;

import su.lorbetro.app.BuildConfig;

/**
 * Turns an update APK on disk into "safe to install" or "reject".
 *
 * <p>Checks run cheapest-first and fail closed:
 * <ol>
 *   <li>SHA-256 matches the manifest (streamed; rejects tampering);</li>
 *   <li>the APK names <em>our</em> package id (a foreign package must not install silently);</li>
 *   <li>its versionCode matches the manifest (a metadata lie cannot smuggle in another build);</li>
 *   <li>it is strictly newer than what is installed (also excludes downgrades);</li>
 *   <li>this device satisfies its {@code minSdk};</li>
 *   <li>its signing certificate is the same as the installed app's — the decisive check.</li>
 * </ol>
 */
final class ApkVerifier {

    private final Context context;

    ApkVerifier(Context context) {
        // The application context is kept so the verifier never holds an Activity alive.
        this.context = context.getApplicationContext();
    }

    /** Throws {@link UpdateRejectedException} unless the APK may be installed. */
    void verify(File apk, String expectedSha256, int expectedVersionCode)
            throws IOException, UpdateRejectedException {
        // The file is hashed again from disk, so the bytes checked here are the ones that get
        // installed, not only the ones that were downloaded.
        if (!Sha256.matches(Sha256.ofFile(apk), expectedSha256)) {
            throw new UpdateRejectedException("SHA-256 mismatch");
        }

        PackageInfo archive = InstalledPackage.archiveInfo(context, apk, 0);
        if (archive == null) {
            throw new UpdateRejectedException("Not a valid APK");
        }
        if (!context.getPackageName().equals(archive.packageName)) {
            throw new UpdateRejectedException("Foreign package: " + archive.packageName);
        }
        if (PackageInfoCompat.getLongVersionCode(archive) != expectedVersionCode) {
            throw new UpdateRejectedException(
                    "versionCode differs from manifest: " + PackageInfoCompat.getLongVersionCode(archive));
        }

        // The same bound as in UpdateCheck.isApplicable, or an APK could be downloaded and then
        // always rejected.
        if (PackageInfoCompat.getLongVersionCode(archive) <= BuildConfig.VERSION_CODE) {
            throw new UpdateRejectedException(
                    "Not newer than installed: " + PackageInfoCompat.getLongVersionCode(archive));
        }

        // When the archive has no applicationInfo, this check is skipped and the later checks
        // still apply.
        if (archive.applicationInfo != null
                && archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
            throw new UpdateRejectedException("APK requires newer Android");
        }

        try {
            if (!SigningCertificates.matchesInstalled(context, apk)) {
                throw new UpdateRejectedException("Signing certificate mismatch");
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new UpdateRejectedException("Own package not found");
        }
    }

}
