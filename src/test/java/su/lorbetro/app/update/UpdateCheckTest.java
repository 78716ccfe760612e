/*
 * Runs UpdateWorker in the started app against a local HTTPS server that serves files from a
 * temporary directory. Before each test that directory is emptied and refilled with two signed
 * APKs. The installed app carries the release certificate and the device is on Wi-Fi. Each test
 * writes a manifest or redirect with serve(), runs the worker with work() on a chosen run attempt,
 * and checks the returned Result together with UpdateState, UpdateStorage and the last update log
 * line. The server and the system properties it sets are shared by all tests in the class.
 */
package su.lorbetro.app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.Signature;
import android.net.ConnectivityManager;

import androidx.work.ListenableWorker.Result;
import androidx.work.WorkManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import su.lorbetro.app.host.Device;
import updateserver.UpdateServer;

/** The update check, run by UpdateWorker in the started app against the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /**
     * Built output that holds the release and foreign APKs, the server's key store and the trust
     * store.
     */
    static final Path SITE = Path.of("target/update-site");
    /**
     * The manifest's apkUrl is built on this prefix. Tests swap in other hosts to check they are
     * refused.
     */
    static final String HOST = "https://dl.update-host.example/android/";
    private static Path root;
    private static UpdateServer server;

    private Application app;

    /** Started from the first test: started from @BeforeClass, outside the test environment, its TLS handshakes with the app hung. */
    private static void startServer() throws Exception {
        root = Files.createTempDirectory("update-site");
        Files.createDirectories(root.resolve("android"));
        server = UpdateServer.start(root, 0, SITE.resolve("server.p12"), "changeit".toCharArray());
        // Sends HTTPS through the server's proxy port, so requests for the update host reach it.
        // The trust store lets the JVM accept the server's certificate.
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(server.proxyPort()));
        System.setProperty("javax.net.ssl.trustStore", SITE.resolve("trust.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @Before
    public void device() throws Exception {
        // Started once and kept in statics for the rest of the class.
        if (server == null) {
            startServer();
        }
        app = RuntimeEnvironment.getApplication();
        Device.installedSignedWith(app, Device.releaseCertificate());
        Device.network(app, ConnectivityManager.TYPE_WIFI);
        // Clears the manifests and redirects earlier tests served, so each test starts with only
        // the two APKs.
        try (var files = Files.list(root.resolve("android"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.delete(file);
            }
        }
        for (String apk : new String[] { "app-10001.apk", "foreign-10001.apk" }) {
            Files.copy(SITE.resolve("site/android/" + apk), root.resolve("android/" + apk), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Test
    public void checkHandsTheVerifiedApkToTheCoordinator() throws Exception {
        serve("update.json", json(10001, "app-10001.apk"));
        assertEquals(Result.success(), work(0));
        assertEquals(10001, new UpdateState(app).readyVersion());
        assertTrue(new UpdateStorage(app).apkFor(10001).isFile());
    }

    @Test
    public void verifierRejectionsMarkTheVersionRejectedAndDropTheApk() throws Exception {
        // Each case must end in success with a rejection logged, not in failure or retry.
        Device.installedSignedWith(app, new Signature(new byte[] { 1, 2, 3 }));
        serve("update.json", json(10001, "app-10001.apk"));
        assertRejected(10001, "Signing certificate mismatch");

        Device.installedSignedWith(app, Device.releaseCertificate());
        serve("update.json", json(10002, "foreign-10001.apk"));
        assertRejected(10002, "Foreign package: com.example.other");

        serve("update.json", json(10003, "app-10001.apk"));
        // The APK's real version is 10001, so a manifest claiming 10003 is refused, and nothing is
        // left in storage.
        assertRejected(10003, "versionCode differs from manifest: 10001");
        assertEquals(0, new UpdateStorage(app).apkFor(10003).getParentFile().list().length);
    }

    @Test
    public void manifestRejectionsFailWithoutRetry() throws Exception {
        // Each of these ends in failure without marking the version rejected.
        serve("update.json", json(10001, "app-10001.apk").replace(HOST, "https://evil.example/"));
        assertEquals(Result.failure(), work(0));
        serve("update.json", json(10001, "app-10001.apk").replace("\"notes\": \"", "\"notes\": \"" + "x".repeat(65536)));
        assertEquals(Result.failure(), work(0));   // larger than 64 KiB
        // 100 bytes is smaller than the APK, so the download exceeds the stated size.
        serve("update.json", json(10001, "app-10001.apk").replaceAll("\"size\": \\d+", "\"size\": 100"));
        assertEquals(Result.failure(), work(0));   // the APK is larger than the manifest says
        assertFalse(new UpdateState(app).isRejected(10001));
    }

    @Test
    public void networkAndIntegrityFailuresRetryForThreeRunsOnly() throws Exception {
        // Attempts 0 and 1 retry and attempt 2 fails, so there are three runs at most.
        assertEquals(Result.retry(), work(0));   // HTTP 404: no manifest yet
        // An all-zero hash never matches the file.
        serve("update.json", json(10001, "app-10001.apk").replaceAll("\"sha256\": \"\\w+\"", "\"sha256\": \"" + "0".repeat(64) + "\""));
        assertEquals(Result.retry(), work(1));
        assertEquals(Result.failure(), work(2));
        serve("update.json", json(10001, "app-10001.apk").replaceAll("\"size\": \\d+", "\"size\": 99999"));
        // A stated size larger than the file makes the body end early. Nothing is kept and no
        // version is rejected.
        assertEquals(Result.retry(), work(0));   // truncated body
        assertEquals(0, new UpdateState(app).readyVersion());
        assertFalse(new UpdateState(app).isRejected(10001));
        assertEquals(0, new UpdateStorage(app).apkFor(10001).getParentFile().list().length);
    }

    @Test
    public void redirectsAreFollowedOnlyToTrustedHostsAndAtMostThreeHops() throws Exception {
        // The test relies on a .redirect file being served as a redirect to its content. These two
        // form a loop that ends in retry.
        serve("update.json.redirect", "https://cdn.update-host.example/android/a.json");
        serve("a.json.redirect", HOST + "update.json");
        assertEquals(Result.retry(), work(0));   // a loop: too many redirects
        Files.delete(root.resolve("android/a.json.redirect"));
        // With the loop broken, the redirect to the second host is followed and the check
        // succeeds.
        serve("a.json", json(10001, "app-10001.apk"));
        assertEquals(Result.success(), work(0));
        assertEquals(10001, new UpdateState(app).readyVersion());

        // A redirect to an untrusted host ends in failure.
        serve("update.json.redirect", "https://elsewhere.example/update.json");
        assertEquals(Result.failure(), work(0));
    }

    @Test
    public void meteredNetworkDefersTheDownloadToUnmeteredWork() throws Exception {
        // On a metered network the check succeeds but downloads nothing, and unmetered work is
        // queued instead.
        Device.network(app, ConnectivityManager.TYPE_MOBILE);
        serve("update.json", json(10001, "app-10001.apk"));
        assertEquals(Result.success(), work(0));
        assertEquals(0, new UpdateState(app).readyVersion());
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("app-update-unmetered").get().size());
    }

    @Test
    public void notNewerOrTooNewManifestsDownloadNothingAndClearAStaleReadyApk() throws Exception {
        // A stale ready entry, version 10001 with a made-up hash, that a manifest for 10000 must
        // clear.
        new UpdateState(app).setReady(10001, "ab");
        serve("update.json", json(10000, "app-10001.apk"));
        assertEquals(Result.success(), work(0));
        assertEquals(0, new UpdateState(app).readyVersion());
        // minSdk 99 is higher than the device's, so nothing is downloaded.
        serve("update.json", json(10001, "app-10001.apk").replace("\"notes\"", "\"minSdk\": 99, \"notes\""));
        assertEquals(Result.success(), work(0));
        assertFalse(new UpdateStorage(app).apkFor(10001).exists());
    }

    private void assertRejected(int versionCode, String reason) throws Exception {
        assertEquals(Result.success(), work(0));
        assertTrue(new UpdateState(app).isRejected(versionCode));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PrimeTimeUpdate");
        // The last entry under the update tag must give the version and the exact reason.
        assertEquals("Update " + versionCode + " rejected: " + reason, logs.get(logs.size() - 1).msg);
    }

    /** A valid manifest for a served APK, with its real hash and size. */
    private static String json(int versionCode, String apk) throws Exception {
        // The hash and size are computed from the served file, so the manifest matches it unless a
        // test edits it.
        Path file = root.resolve("android/" + apk);
        return "{\"versionCode\": " + versionCode + ", \"versionName\": \"1.0.1\", \"apkUrl\": \"" + HOST + apk
                + "\", \"sha256\": \"" + Sha256.ofFile(file.toFile()) + "\", \"size\": " + Files.size(file)
                + ", \"notes\": \"\"}";
    }

    private static void serve(String name, String content) throws Exception {
        Files.writeString(root.resolve("android/" + name), content);
    }

    private Result work(int runAttempt) throws Exception {
        // Runs the worker on this thread as the given attempt, so retry limits can be checked.
        return Device.runWorker(app, UpdateWorker.class, runAttempt);
    }
}
