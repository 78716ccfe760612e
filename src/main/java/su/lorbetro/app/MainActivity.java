package su.lorbetro.app;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

/**
 * Android shell around the PrimeTime web app.
 *
 * What's wired up here:
 * - Appends {@code " PrimeTimeApp/<version>"} to the WebView User-Agent so the web app can tell
 *   it runs inside the native shell.
 * - Allows multiple windows on the WebView so {@code window.open} popups are handled by
 *   {@link PopupWindowHandler}.
 * - Back semantics: fullscreen → exit fullscreen; WebView history → WebView back; anywhere else
 *   → minimize (not app-exit).
 */
public class MainActivity extends BridgeActivity {

	private static final String USER_AGENT_MARKER = "PrimeTimeApp/";

	private FullscreenChromeClient chromeClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no bridge, neither the chrome client nor the back handler is registered;
		// onDestroy's null check depends on this.
		if (bridge == null) return;

		// BridgeWebChromeClient (not the stock WebChromeClient): it gives us window.open + fullscreen-video.
		chromeClient = new FullscreenChromeClient(bridge);
		bridge.getWebView().setWebChromeClient(chromeClient);
		// BridgeWebViewClient subclass that only reports server (5xx) HTTP errors.
		bridge.setWebViewClient(new MainWebViewClient(bridge));

		getOnBackPressedDispatcher().addCallback(this, new BackHandler());
	}

	@Override
	protected void load() {
		// Configure the WebView BEFORE super.load() so the very first request already carries
		// the marker. Appends to the existing UA string instead of replacing it.
		WebView webView = findViewById(com.getcapacitor.android.R.id.webview);
		// If the view is missing, the marker and popup support are skipped, but loading still goes
		// ahead.
		if (webView != null) {
			WebSettings settings = webView.getSettings();
			// For example, "Mozilla/5.0 (Linux; Android ...) ..." becomes "Mozilla/5.0 (Linux;
			// Android ...) ... PrimeTimeApp/1.0.0".
			settings.setUserAgentString(settings.getUserAgentString() + " " + USER_AGENT_MARKER + versionName());
			// Lets window.open create popups, handled by PopupWindowHandler.
			settings.setSupportMultipleWindows(true);
		}
		super.load();
	}

	@Override
	public void onDestroy() {
		if (chromeClient != null) chromeClient.release();
		super.onDestroy();
	}

	/**
	 * Version name for the User-Agent marker; "unknown" if the package info is unavailable.
	 */
	private String versionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "unknown";
		}
	}

	/**
	 * Back handling. Priority (whichever wins first stops propagation):
	 *  1. In browser-fullscreen → exit fullscreen, stay here.
	 *  2. WebView has history and we're not on the bridge error page → webview back.
	 *  3. Else → moveTaskToBack(true), which keeps the activity and WebView state instead of
	 *     finishing the activity.
	 */
	private final class BackHandler extends OnBackPressedCallback {
		BackHandler() {
			super(true); // active by default
		}

		@Override
		public void handleOnBackPressed() {
			// Exit browser-fullscreen first — it is the top-most state.
			if (chromeClient.exitFullscreen()) return;

			WebView webView = bridge.getWebView();
			// String.valueOf turns a null URL into "null", so equals never throws. On the error
			// page, back minimizes the app instead of moving through the history.
			boolean onErrorPage = String.valueOf(webView.getUrl()).equals(bridge.getErrorUrl());
			if (webView.canGoBack() && !onErrorPage) {
				webView.goBack();
			} else {
				moveTaskToBack(true);
			}
		}
	}
}
