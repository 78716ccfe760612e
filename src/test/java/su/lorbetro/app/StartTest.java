/*
 * Checks that the manifest's application is UpdateApplication and that the package's launch intent
 * points at MainActivity. The test then starts that activity fully and prints the URL its bridge
 * WebView loaded and its user agent.
 */
package su.lorbetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import su.lorbetro.app.update.UpdateApplication;

/**
 * The start, and its test: launches the app as a device would (the manifest's application, then
 * the launcher activity created, started and resumed) and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void appStartsFromItsManifestWithTheMarkedUserAgent() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof UpdateApplication);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("su.lorbetro.app");
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup()) {
			WebView webView = controller.get().getBridge().getWebView();
			String userAgent = webView.getSettings().getUserAgentString();
			System.out.println("Loaded URL: " + shadowOf(webView).getLastLoadedUrl());
			System.out.println("User agent: " + userAgent);
			// The user agent must end with the marker and version shown here. The assertion
			// message carries the whole string when it does not.
			assertTrue(userAgent, userAgent.endsWith(" PrimeTimeApp/1.0.0"));
		}
	}
}
