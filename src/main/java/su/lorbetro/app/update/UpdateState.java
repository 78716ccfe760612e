/*
 * Keeps the update lifecycle in a private SharedPreferences file: the ready version and its
 * expected hash, the last rejected version, and the version and time of the last prompt and the
 * last decline. mayPrompt combines the last two into a throttle. Writes use apply, so later reads
 * in this process see them at once while disk writes happen asynchronously. Absent int keys read
 * as 0.
 */
package su.lorbetro.app.update;

import android.content.Context;
import android.content.SharedPreferences;

// Состояние обновления в отдельном файле SharedPreferences.
final class UpdateState {
    private static final String PREFS = "su.lorbetro.app.update";
    private static final String READY_VERSION = "ready_version";
    private static final String READY_SHA256 = "ready_sha256";
    private static final String REJECTED_VERSION = "rejected_version";
    private static final String PROMPTED_VERSION = "prompted_version";
    private static final String PROMPTED_AT = "prompted_at";
    private static final String DECLINED_VERSION = "declined_version";
    private static final String DECLINED_AT = "declined_at";

    private final SharedPreferences prefs;

    UpdateState(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    int readyVersion() {
        return prefs.getInt(READY_VERSION, 0);
    }

    String readySha256() {
        return prefs.getString(READY_SHA256, "");
    }

    void setReady(int versionCode, String sha256) {
        prefs.edit()
                .putInt(READY_VERSION, versionCode)
                .putString(READY_SHA256, sha256)
                .apply();
    }

    void clearReady() {
        prefs.edit()
                .remove(READY_VERSION)
                .remove(READY_SHA256)
                .apply();
    }

    /**
     * One stored value blocks that version and every lower one. Example: rejected 42 makes 41 and
     * 42 rejected but not 43.
     */
    boolean isRejected(int versionCode) {
        return versionCode <= prefs.getInt(REJECTED_VERSION, 0);
    }

    void markRejected(int versionCode) {
        // Overwrites rather than keeping the maximum.
        prefs.edit().putInt(REJECTED_VERSION, versionCode).apply();
    }

    /**
     * Example: declined 42 at time T gives false for 42 until DECLINE_BACKOFF_MS has passed, while
     * 43 is unaffected. Prompted 42 at T gives false for 42 until PROMPT_INTERVAL_MS has passed,
     * while a different version is allowed at once.
     */
    boolean mayPrompt(int versionCode, long nowMillis) {
        // Спрашиваем не чаще раза в сутки, после отказа молчим трое суток.
        int declined = prefs.getInt(DECLINED_VERSION, 0);
        if (declined == versionCode
                && nowMillis - prefs.getLong(DECLINED_AT, 0) < UpdateConfig.DECLINE_BACKOFF_MS) {
            return false;
        }
        return prefs.getInt(PROMPTED_VERSION, 0) != versionCode
                || nowMillis - prefs.getLong(PROMPTED_AT, 0) >= UpdateConfig.PROMPT_INTERVAL_MS;
    }

    void markPrompted(int versionCode, long nowMillis) {
        prefs.edit()
                .putInt(PROMPTED_VERSION, versionCode)
                .putLong(PROMPTED_AT, nowMillis)
                .apply();
    }

    // Пользователь отменил установку этой версии.
    void markDeclined(int versionCode, long nowMillis) {
        prefs.edit()
                .putInt(DECLINED_VERSION, versionCode)
                .putLong(DECLINED_AT, nowMillis)
                .apply();
    }
}
