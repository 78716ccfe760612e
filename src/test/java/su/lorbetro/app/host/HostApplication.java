package su.lorbetro.app.host;

import android.content.pm.PackageInfo;

import androidx.startup.InitializationProvider;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import su.lorbetro.app.update.UpdateApplication;

/**
 * The host's side of a process start under Robolectric: what a device does before the manifest's
 * application runs, which Robolectric leaves out. The app's own onCreate then runs unchanged.
 */
public class HostApplication extends UpdateApplication {

	@Override
	public void onCreate() {
		try {
			startProcess();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}

	private void startProcess() throws ReflectiveOperationException {
		// A device has a current WebView package; Robolectric has none.
		PackageInfo webView = new PackageInfo();
		webView.packageName = "com.google.android.webview";
		webView.versionName = "130.0.6723.58";
		ShadowWebView.setCurrentWebViewPackage(webView);
		// The system creates the package installer once; Robolectric does so lazily, per caller.
		getPackageManager().getPackageInstaller();
		// A new process has no update coordinator yet; the JVM that hosts the runs keeps statics.
		Field coordinator = Class.forName("su.lorbetro.app.update.UpdateCoordinator").getDeclaredField("instance");
		coordinator.setAccessible(true);
		coordinator.set(null, null);
		// The system runs the manifest's content providers before Application.onCreate.
		Robolectric.setupContentProvider(InitializationProvider.class, getPackageName() + ".androidx-startup");
	}
}
