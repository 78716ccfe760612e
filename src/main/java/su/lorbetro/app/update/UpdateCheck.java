package su.lorbetro.app.update;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import su.lorbetro.app.BuildConfig;

/**
 * One complete pass: fetch the manifest, download and verify the APK,
 * and hand it to {@link UpdateCoordinator}.
 */
final class UpdateCheck {

    private static final String TAG = "PrimeTimeUpdate";

    private final Context context;
    private final UpdateState state;
    private final UpdateStorage storage;

    UpdateCheck(Context context) {
        this.context = context;
        state = new UpdateState(context);
        storage = new UpdateStorage(context);
    }

    /**
     * Order matters: applicability, then an existing APK, then the network type, and only then the
     * download.
     */
    void run() throws IOException, UpdateRejectedException {
        UpdateManifest manifest = UpdateManifest.fetch();
        if (!isApplicable(manifest)) {
            return;
        }

        UpdateCoordinator coordinator = UpdateCoordinator.get(context);
        if (isAlreadyDownloaded(manifest)) {
            coordinator.installIfReady();   // the APK is already on disk
            return;
        }

        if (UpdateConfig.DOWNLOAD_ONLY_ON_UNMETERED && isNetworkMetered()) {
            UpdateScheduler.downloadWhenUnmetered(context);
            return;
        }

        // Download IOExceptions reach the caller; only a verification rejection marks the version
        // as rejected.
        File apk = new ApkDownloader(storage).download(manifest);
        try {
            new ApkVerifier(context).verify(apk, manifest.sha256, manifest.versionCode);
        } catch (UpdateRejectedException e) {
            Log.w(TAG, "Update " + manifest.versionCode + " rejected: " + e.getMessage());
            // A rejected version is skipped by isApplicable from now on, so the same bad APK is
            // never downloaded again.
            state.markRejected(manifest.versionCode);
            storage.deleteAll();
            return;
        }

        coordinator.onApkReady(manifest.versionCode, manifest.sha256);
    }

    /** A version at or below the installed build needs no download: clear any stale state. */
    private boolean isApplicable(UpdateManifest manifest) {
        // The same installed versionCode as in ApkVerifier.
        if (manifest.versionCode <= BuildConfig.VERSION_CODE) {
            // A ready APK that is no longer newer is discarded together with its state.
            if (state.readyVersion() != 0) {
                state.clearReady();
                storage.deleteAll();
            }
            return false;
        }
        if (manifest.minSdk > Build.VERSION.SDK_INT) {
            return false;
        }
        return !state.isRejected(manifest.versionCode);
    }

    /** True when this exact APK already sits verified on disk. */
    private boolean isAlreadyDownloaded(UpdateManifest manifest) {
        // All three must hold: the same version, the same hash and the file still on disk.
        return state.readyVersion() == manifest.versionCode
                && Sha256.matches(state.readySha256(), manifest.sha256)
                && storage.apkFor(manifest.versionCode).isFile();
    }

    private boolean isNetworkMetered() {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // Fail safe: without a reading, do not spend a capped mobile connection.
        return cm == null || cm.isActiveNetworkMetered();
    }

}
