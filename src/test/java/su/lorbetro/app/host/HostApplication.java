package su.lorbetro.app.host;

import android.content.pm.PackageInfo;

import androidx.startup.InitializationProvider;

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
		// A device has a current WebView package; Robolectric has none.
		PackageInfo webView = new PackageInfo();
		webView.packageName = "com.google.android.webview";
		webView.versionName = "130.0.6723.58";
		ShadowWebView.setCurrentWebViewPackage(webView);
		// The system creates the package installer once; Robolectric does so lazily, per caller.
		getPackageManager().getPackageInstaller();
		// The system runs the manifest's content providers before Application.onCreate.
		Robolectric.setupContentProvider(InitializationProvider.class, getPackageName() + ".androidx-startup");
		super.onCreate();
	}
}
