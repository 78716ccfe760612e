/*
 * Downloads the APK a manifest names into a partial file, hashing the bytes as they stream, then
 * checks size and SHA-256 against the manifest and renames the partial file to the final APK name.
 * download opens the connection through SecureHttp, wipes storage before the transfer, hands the
 * byte copy to copyHashing and deletes the partial file on each failure path.
 */
package su.lorbetro.app.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;

/** Downloads an APK into update storage while hashing it. */
final class ApkDownloader {

    private final UpdateStorage storage;

    ApkDownloader(UpdateStorage storage) {
        this.storage = storage;
    }

    /** Returns the downloaded APK once its size and SHA-256 match the manifest. */
    File download(UpdateManifest manifest) throws IOException, UpdateRejectedException {
        File target = storage.apkFor(manifest.versionCode);
        File partial = storage.partialFor(manifest.versionCode);
        storage.deleteAll();   // drop leftovers of earlier downloads

        // A declared size becomes the hard cap, so a manifest size of 1000 aborts at byte 1001;
        // size 0 or less falls back to MAX_APK_BYTES.
        long limit = manifest.size > 0 ? manifest.size : UpdateConfig.MAX_APK_BYTES;
        HttpURLConnection connection = SecureHttp.openGet(manifest.apkUrl);
        String sha256;
        try {
            // An honest server declares its size; refuse early if it is oversized.
            if (connection.getContentLengthLong() > limit) {
                // A missing Content-Length reads as -1 and passes here, so the byte count in
                // copyHashing is what actually enforces the limit.
                throw new UpdateRejectedException("APK larger than allowed");
            }
            sha256 = copyHashing(connection, partial, limit);
        } catch (IOException | UpdateRejectedException e) {
            partial.delete();
            throw e;
        } finally {
            connection.disconnect();
        }

        // The limit only caps from above; a declared 1000-byte APK cut off at 900 bytes gets
        // through copyHashing and is caught here.
        if (manifest.size > 0 && partial.length() != manifest.size) {
            partial.delete();
            throw new IOException("Size mismatch");
        }
        if (!Sha256.matches(sha256, manifest.sha256)) {
            partial.delete();
            throw new IOException("SHA-256 mismatch");
        }
        // renameTo reports failure through its return value rather than throwing, so it must be
        // checked.
        if (!partial.renameTo(target)) {
            partial.delete();
            throw new IOException("Cannot finalize download");
        }
        return target;
    }

    private static String copyHashing(HttpURLConnection connection, File out, long limit)
            throws IOException, UpdateRejectedException {
        MessageDigest digest = Sha256.newDigest();
        try (InputStream in = connection.getInputStream();
             OutputStream fileOut = new FileOutputStream(out)) {
            byte[] buf = new byte[65536];
            long total = 0;
            for (int read; (read = in.read(buf)) != -1; ) {
                total += read;
                // The check runs before the chunk is written, so the partial file never holds more
                // than limit bytes.
                if (total > limit) {
                    throw new UpdateRejectedException("APK larger than allowed");
                }
                digest.update(buf, 0, read);
                fileOut.write(buf, 0, read);
            }
            fileOut.flush();
        }
        return Sha256.toHex(digest.digest());
    }
}
