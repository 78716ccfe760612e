package su.lorbetro.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.getcapacitor.BridgeActivity;

/**
 * The start: launches the app in the Robolectric host as a device would (the manifest's
 * application, then the launcher activity created, started and resumed) and prints what it shows.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		try (ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup()) {
			WebView webView = ((BridgeActivity) controller.get()).getBridge().getWebView();
			System.out.println("Loaded URL: " + shadowOf(webView).getLastLoadedUrl());
			System.out.println("User agent: " + webView.getSettings().getUserAgentString());
		}
	}
}
