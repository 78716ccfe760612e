/*
 * Downloads the update manifest with a byte cap and turns its JSON into an immutable value.
 * Parsing rejects a versionCode outside the positive int range, an apkUrl that TrustedUrls
 * refuses, a hash that is not 64 hex characters, and an out-of-range size; notes are cut to
 * length. Network problems surface as IOException, while bad content and JSON errors surface as
 * UpdateRejectedException, which UpdateWorker treats as final rather than retrying.
 */
package su.lorbetro.app.update;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

// Метаданные обновления с сервера. URL APK внутри манифеста проверяется
// через TrustedUrls.
final class UpdateManifest {
    /**
     * Anchored, lowercase only; uppercase input still passes because the value is lowercased
     * first.
     */
    private static final Pattern SHA256_HEX = Pattern.compile("^[0-9a-f]{64}$");

    // Длинные заметки обрезаются.
    private static final int MAX_NOTES_LENGTH = 2000;

    final int versionCode;
    final String versionName;
    final String apkUrl;
    final String sha256;
    // Размер APK в байтах, -1 если не указан.
    final long size;
    final int minSdk;
    final String notes;

    private UpdateManifest(int versionCode, String versionName, String apkUrl,
                           String sha256, long size, int minSdk, String notes) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apkUrl = apkUrl;
        this.sha256 = sha256;
        this.size = size;
        this.minSdk = minSdk;
        this.notes = notes;
    }

    static UpdateManifest fetch() throws IOException, UpdateRejectedException {
        HttpURLConnection connection = SecureHttp.openGet(UpdateConfig.MANIFEST_URL);
        try (InputStream in = connection.getInputStream()) {
            // The body is capped at MAX_MANIFEST_BYTES before it is parsed.
            byte[] body = SecureHttp.readBounded(in, UpdateConfig.MAX_MANIFEST_BYTES);
            return parse(new String(body, StandardCharsets.UTF_8));
        } finally {
            // Disconnects whether reading or parsing succeeded or threw.
            connection.disconnect();
        }
    }

    static UpdateManifest parse(String json) throws UpdateRejectedException {
        try {
            JSONObject object = new JSONObject(json);
            // Read as a long so overflow is caught rather than wrapped: 2147483648 and 0 are both
            // rejected.
            long versionCode = object.getLong("versionCode");
            if (versionCode <= 0 || versionCode > Integer.MAX_VALUE) {
                throw new UpdateRejectedException("Bad versionCode");
            }
            String versionName = object.getString("versionName");
            String apkUrl = object.getString("apkUrl");
            TrustedUrls.require(apkUrl);
            String sha256 = object.getString("sha256").toLowerCase(Locale.ROOT);
            if (!SHA256_HEX.matcher(sha256).matches()) {
                throw new UpdateRejectedException("Bad sha256");
            }
            long size = object.optLong("size", -1);
            // A missing size gives -1. A size that is present but zero, negative or larger than
            // MAX_APK_BYTES (150 MiB) is rejected.
            if (object.has("size") && (size <= 0 || size > UpdateConfig.MAX_APK_BYTES)) {
                throw new UpdateRejectedException("Bad size");
            }
            // An absent minSdk reads as 0. Notes longer than 2000 characters keep only the first
            // 2000, so 2500 characters become 2000.
            int minSdk = object.optInt("minSdk", 0);
            String notes = object.optString("notes", "");
            if (notes.length() > MAX_NOTES_LENGTH) {
                notes = notes.substring(0, MAX_NOTES_LENGTH);
            }
            return new UpdateManifest((int) versionCode, versionName, apkUrl,
                    sha256, size, minSdk, notes);
        } catch (JSONException e) {
            // Also covers missing required keys, since the org.json getters throw JSONException
            // for them.
            throw new UpdateRejectedException("Malformed manifest: " + e.getMessage());
        }
    }
}
