package su.lorbetro.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import su.lorbetro.app.update.UpdateApplication;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void appStartsFromItsManifestWithTheMarkedUserAgent() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof UpdateApplication);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("su.lorbetro.app");
		assertTrue(launch.getComponent().getClassName().equals(MainActivity.class.getName()));
		try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup()) {
			assertNotNull(controller.get().getBridge());
			String userAgent = controller.get().getBridge().getWebView().getSettings().getUserAgentString();
			assertTrue(userAgent, userAgent.endsWith(" PrimeTimeApp/1.0.0"));
		}
	}
}
