package su.lorbetro.app.update;

import android.app.Application;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import su.lorbetro.app.host.Device;

/**
 * Runs the started app's update check (UpdateWorker) once against the update server stand-in and
 * prints the outcome. The device is on Wi-Fi and the installed app carries the release certificate.
 * See the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckUpdate {

    @Test
    public void check() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.network(app, ConnectivityManager.TYPE_WIFI);
        Device.installedSignedWith(app, Device.releaseCertificate());
        System.out.println("Worker result: " + Device.runWorker(app, UpdateWorker.class, 0));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PrimeTimeUpdate")) {
            System.out.println("Log: " + item.msg + (item.throwable == null ? "" : ": " + item.throwable));
        }
        int ready = new UpdateState(app).readyVersion();
        System.out.println(ready == 0 ? "No version was handed to the coordinator"
                : "Handed to UpdateCoordinator.onApkReady: version " + ready);
    }
}
