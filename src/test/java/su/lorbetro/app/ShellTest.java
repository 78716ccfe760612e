/*
 * Starts MainActivity from the package's launch intent under Robolectric before each test and
 * checks how the shell around its Capacitor bridge WebView behaves: back presses, fullscreen
 * custom views, popup windows and HTTP errors. start() gets the bridge's WebView and the
 * FullscreenChromeClient set on it, and finish() closes the controller after each test. Tests call
 * the shadow's chrome and WebView clients directly instead of loading real pages. open() makes a
 * popup by handing onCreateWindow a WebViewTransport message, and navigate() and httpError() feed
 * it made-up main-frame requests and responses.
 */
package su.lorbetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Map;

import com.getcapacitor.Bridge;

/** The shell's jobs, driven in the started app. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	/**
	 * Set anew by start() before each test, so no test sees another's activity, bridge or popup.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private Bridge bridge;
	private WebView webView;
	private FullscreenChromeClient chrome;

	@Before
	public void start() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("su.lorbetro.app");
		// setup() takes the activity through create, start and resume, so the bridge and its
		// WebView exist when the next lines read them.
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		activity = controller.get();
		bridge = activity.getBridge();
		webView = bridge.getWebView();
		// The cast fails here, in every test, if the activity sets any other chrome client on the
		// bridge's WebView.
		chrome = (FullscreenChromeClient) shadowOf(webView).getWebChromeClient();
	}

	@After
	public void finish() {
		controller.close();
	}

	@Test
	public void backLeavesFullscreenThenGoesBackInHistoryElseMovesTaskToBack() {
		// Two history entries make canGoBack() true, so the second back press below can go back in
		// history.
		shadowOf(webView).pushEntryToHistory("https://localhost/");
		shadowOf(webView).pushEntryToHistory("https://localhost/next");
		int[] hidden = new int[1];
		chrome.onShowCustomView(new View(activity), () -> hidden[0]++);
		// While a custom view is shown, back only hides it: the callback runs once and goBack is
		// not called.
		back();
		assertEquals(1, hidden[0]);
		assertEquals(0, shadowOf(webView).getGoBackInvocations());

		back();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(shadowOf(activity).isTaskMovedToBack());

		// With the bridge's error page as the current entry, back does not go back even though
		// canGoBack() is true. It moves the task to the back, the goBack count stays at 1, and the
		// activity is not finished.
		shadowOf(webView).pushEntryToHistory(bridge.getErrorUrl());
		assertTrue(webView.canGoBack());
		back();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void fullscreenVideoTakesOverTheWindowAndGivesItBack() {
		// A touchscreen is what makes fullscreen switch to sensor landscape. The next test shows
		// the orientation is left alone without one.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
		// Set so the test can check that leaving fullscreen restores this exact orientation.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		View video = new View(activity);
		// Slot 0 counts hide callbacks for the first view and slot 1 for the second.
		int[] hidden = new int[2];
		chrome.onShowCustomView(video, () -> hidden[0]++);
		assertSame(activity.getWindow().getDecorView(), video.getParent());
		assertTrue(keepsScreenOn());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

		// A second show while fullscreen is refused at once through its own callback, and the
		// first view stays attached to the decor view.
		chrome.onShowCustomView(new View(activity), () -> hidden[1]++);
		assertEquals(1, hidden[1]);
		assertEquals(0, hidden[0]);
		assertSame(activity.getWindow().getDecorView(), video.getParent());

		// Returns true only while a view is shown. It detaches the view, clears keep-screen-on,
		// puts back portrait and runs the first callback once.
		assertTrue(chrome.exitFullscreen());
		assertNull(video.getParent());
		assertFalse(keepsScreenOn());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		// A later onHideCustomView does nothing: exitFullscreen then returns false and the
		// callback count stays at 1.
		chrome.onHideCustomView();
		assertFalse(chrome.exitFullscreen());
		assertEquals(1, hidden[0]);
	}

	@Test
	public void fullscreenKeepsOrientationWithoutTouchscreen() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
		chrome.onShowCustomView(new View(activity), () -> { });
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
	}

	@Test
	public void popupShowsInAppHostInDialogAndWindowCloseTearsItDown() {
		WebView popup = open();
		// The popup gets the main WebView's user agent string.
		assertEquals(webView.getSettings().getUserAgentString(), popup.getSettings().getUserAgentString());
		// false means the popup loads the OAuth page itself, and that page is shown in a dialog.
		assertFalse(navigate(popup, "https://oauth.telegram.org/auth"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		// window.close() from the page reaches onCloseWindow. The teardown is posted to the main
		// looper, so the looper is drained before the checks.
		shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertTrue(shadowOf(popup).wasDestroyCalled());

		// A popup that never navigated, and so never showed a dialog, is still destroyed on close.
		WebView plain = open();
		shadowOf(plain).getWebChromeClient().onCloseWindow(plain);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(plain).wasDestroyCalled());
	}

	@Test
	public void dismissedDialogAndNewWindowOpenTearDownThePopup() {
		WebView popup = open();
		navigate(popup, "https://oauth.telegram.org/auth");
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(popup).wasDestroyCalled());

		// Opening a window while a popup exists destroys the earlier one.
		WebView second = open();
		open();
		assertTrue(shadowOf(second).wasDestroyCalled());
	}

	@Test
	public void popupRoutesOtherUrlsOutAndCloses() {
		WebView popup = open();
		// A URL on any other web host is taken over (true), sent out as ACTION_VIEW, and the popup
		// is then destroyed.
		assertTrue(navigate(popup, "https://example.org/page"));
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.org/page"), view.getData());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(popup).wasDestroyCalled());

		// A localhost URL is loaded in the main WebView instead of the popup.
		assertTrue(navigate(open(), "https://localhost/inside"));
		assertEquals("https://localhost/inside", shadowOf(webView).getLastLoadedUrl());

		assertTrue(navigate(open(), "tel:123"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse("tel:123"), dial.getData());
		// From here Robolectric throws when no activity resolves an intent. mailto still returns
		// true, so the failed start does not reach the caller.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(navigate(open(), "mailto:someone@example.org"));
	}

	@Test
	public void popupKeepsAboutDataBlobAndSchemelessUrls() {
		WebView popup = open();
		// These stay in the popup (false): no activity is started and the popup is not destroyed.
		for (String url : new String[] { "about:blank", "data:text/html,x", "blob:https://localhost/1", "page.html" }) {
			assertFalse(url, navigate(popup, url));
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shadowOf(popup).wasDestroyCalled());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void releaseOnDestroyClosesThePopup() {
		WebView popup = open();
		controller.pause().stop().destroy();
		assertTrue(shadowOf(popup).wasDestroyCalled());
	}

	@Test
	public void onlyServerErrorsReachTheBridgeErrorPage() {
		// The URL the bridge loaded at start, used to show that a 404 triggers no new load.
		String loaded = shadowOf(webView).getLastLoadedUrl();
		httpError(404);
		assertEquals(loaded, shadowOf(webView).getLastLoadedUrl());
		httpError(500);
		assertEquals(bridge.getErrorUrl(), shadowOf(webView).getLastLoadedUrl());
	}

	private void back() {
		// Goes through the dispatcher so the activity's registered back callbacks decide what
		// happens.
		activity.getOnBackPressedDispatcher().onBackPressed();
	}

	private boolean keepsScreenOn() {
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	private WebView open() {
		// The transport is the object onCreateWindow fills with the new WebView, as the framework
		// would expect.
		WebView.WebViewTransport transport = webView.new WebViewTransport();
		Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
		// isDialog false, isUserGesture true. The client must accept and must set the transport's
		// WebView.
		assertTrue(chrome.onCreateWindow(webView, false, true, message));
		return transport.getWebView();
	}

	private static boolean navigate(WebView popup, String url) {
		// true means the client took the URL away from the popup. false means the popup loads it
		// itself.
		return shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request(url));
	}

	private void httpError(int status) {
		// Only the status code changes between calls. The body is empty and there are no headers.
		shadowOf(webView).getWebViewClient().onReceivedHttpError(webView, request("https://localhost/"),
				new WebResourceResponse("text/html", "utf-8", status, "Error", Collections.emptyMap(),
						new ByteArrayInputStream(new byte[0])));
	}

	private static WebResourceRequest request(String url) {
		// A main-frame GET made with a user gesture, which is the kind of request the clients get
		// on a tap.
		return new WebResourceRequest() {
			@Override public Uri getUrl() { return Uri.parse(url); }
			@Override public boolean isForMainFrame() { return true; }
			@Override public boolean isRedirect() { return false; }
			@Override public boolean hasGesture() { return true; }
			@Override public String getMethod() { return "GET"; }
			@Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}
}
