/*
 * Builds per-version file paths in an updates directory and deletes files there. Version 42 maps
 * to primetime-42.apk and primetime-42.apk.part. The path getters create the directory on demand,
 * while deletion only touches files that already exist.
 */
package su.lorbetro.app.update;

import android.content.Context;

import java.io.File;

// Скачанные APK лежат в noBackupFilesDir и не попадают в резервные копии.
final class UpdateStorage {
    private static final String DIR_NAME = "updates";
    private static final String PREFIX = "primetime-";

    private final File dir;

    UpdateStorage(Context context) {
        dir = new File(context.getNoBackupFilesDir(), DIR_NAME);
    }

    File apkFor(int versionCode) {
        return new File(ensureDir(), PREFIX + versionCode + ".apk");
    }

    File partialFor(int versionCode) {
        return new File(ensureDir(), PREFIX + versionCode + ".apk.part");
    }

    void deleteAllExcept(File keep) {
        // A missing directory makes listFiles return null, which is a no-op. Files are compared by
        // path, and a null keep deletes every file.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!file.equals(keep)) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    void deleteAll() {
        deleteAllExcept(null);
    }

    private File ensureDir() {
        if (!dir.isDirectory()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }
}
