package su.lorbetro.app.update;

/** Compile-time policy for Android self-updates. */
final class UpdateConfig {

    static final String MANIFEST_URL = "https://dl.update-host.example/android/update.json";
    static final String TRUSTED_HOST = "update-host.example";

    static final int CONNECT_TIMEOUT_MS = 15_000;
    static final int READ_TIMEOUT_MS = 30_000;
    /**
     * 65,536 bytes.
     */
    static final int MAX_MANIFEST_BYTES = 64 * 1024;
    /**
     * 157,286,400 bytes; used only when the manifest gives no size.
     */
    static final long MAX_APK_BYTES = 150L * 1024 * 1024;

    /**
     * Allows the first request plus three redirect hops.
     */
    static final int MAX_REDIRECTS = 3;

    static final long CHECK_INTERVAL_HOURS = 12;

    /** Wait this long in the foreground so routine transitions do not request installation. */
    static final long FOREGROUND_PROMPT_DELAY_MS = 5_000;
    /** Wait this long after the app leaves the foreground before signalling the background. */
    static final long BACKGROUND_INSTALL_DELAY_MS = 3_000;
    /** Minimum time between install prompts. */
    static final long PROMPT_INTERVAL_MS = 24 * 60 * 60 * 1_000;
    /** Wait before offering the update again after the user declined it. */
    static final long DECLINE_BACKOFF_MS = 3 * 24 * 60 * 60 * 1_000;

    /** Never spend a metered mobile connection on the APK download. */
    static final boolean DOWNLOAD_ONLY_ON_UNMETERED = true;
    static final long RETRY_BACKOFF_MINUTES = 30;
    static final int MAX_WORK_ATTEMPTS = 3;

    private UpdateConfig() {
    }
}
