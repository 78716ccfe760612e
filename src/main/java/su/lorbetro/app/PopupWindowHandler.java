package su.lorbetro.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;

/**
 * Serves {@code window.open} inside the Capacitor shell. For each request a real {@link WebView} is
 * created as the popup. Navigations to hosts in {@link #IN_APP_POPUP_HOSTS} keep the popup and show it
 * in its own {@link Dialog}; other http(s) navigations are handed to the bridge (or loaded in the main
 * WebView), other schemes open in the system, and a popup that was never shown as a dialog is closed.
 *
 * Close paths:
 *  1. A navigation routed out of a popup that has no dialog closes the popup.
 *  2. The page calls {@code window.close()}; {@link WebChromeClient#onCloseWindow} fires and the popup
 *     is torn down on the main thread.
 *  3. The dialog is dismissed.
 */
final class PopupWindowHandler {

	/** Popups kept in a real modal view instead of falling back to the current tab. */
	private static final String[] IN_APP_POPUP_HOSTS = { "oauth.telegram.org" };

	private final Bridge bridge;
	private final Activity activity;
	private WebView popup;
	private Dialog dialog;

	PopupWindowHandler(Bridge bridge) {
		this.bridge = bridge;
		this.activity = bridge.getActivity();
	}

	/**
	 * {@link WebChromeClient#onCreateWindow} handler. Creates a fresh popup WebView and hands it
	 * to the requesting page; its navigations are decided by {@link #route}.
	 */
	boolean onCreateWindow(Message resultMsg) {
		// Always replaces the previous popup — one at a time.
		close();
		popup = createPopupWebView();
		((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
		resultMsg.sendToTarget();
		return true;
	}

	/** Dismiss the dialog (if any), tear down the WebView, drop all references. Idempotent. */
	void close() {
		Dialog localDialog = dialog;
		if (localDialog != null) {
			// The field is cleared before dismiss(), so the dismiss listener, which runs later,
			// sees that its dialog is no longer current and leaves the next popup alone.
			dialog = null;
			localDialog.dismiss();
		}
		WebView localPopup = popup;
		if (localPopup != null) {
			popup = null;
			localPopup.stopLoading();
			localPopup.destroy();
		}
	}

	private WebView createPopupWebView() {
		WebView view = new WebView(activity);
		WebSettings settings = view.getSettings();
		// JS and DOM storage for the popup page, and the same UA as the main view.
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// The user-agent string is copied when the popup is created, so the popup also carries the
		// native-shell marker.
		settings.setUserAgentString(bridge.getWebView().getSettings().getUserAgentString());
		view.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return route(view, request.getUrl());
			}

			// Fallback for page loads that never reach shouldOverrideUrlLoading.
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// A true result means the URL was handed elsewhere, so the load the popup already
				// started is stopped.
				if (route(view, Uri.parse(url))) {
					view.stopLoading();
				}
			}
		});
		view.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onCloseWindow(WebView w) {
				// Posted so the popup is destroyed after this callback returns, not from inside
				// it. Posted to the main thread, not the view: a popup with no dialog is never
				// attached, and a detached view keeps its posts until it is.
				bridge.executeOnMainThread(PopupWindowHandler.this::close);
			}
		});
		return view;
	}

	/**
	 * Decides how the popup navigation to {@code uri} is surfaced:
	 *  - https to an in-app popup host stays in the popup, shown as a dialog.
	 *  - Other http(s) goes to {@link Bridge#launchIntent}, or is loaded in the main WebView.
	 *  - Other schemes open via the system.
	 * In the last two cases a popup not shown as a dialog is closed.
	 *
	 * A missing scheme and {@code about:} / {@code data:} / {@code blob:} return {@code false} and
	 * load in the popup as is.
	 */
	private boolean route(WebView view, Uri uri) {
		String scheme = uri.getScheme();
		if (scheme == null || "about".equals(scheme) || "data".equals(scheme) || "blob".equals(scheme)) {
			return false;
		}
		// Returning false lets the popup load the page itself. The dialog is created only on the
		// first such navigation.
		if (isInAppPopupHost(uri)) {
			showDialog(view);
			return false;
		}
		if ("http".equals(scheme) || "https".equals(scheme)) {
			// If the bridge does not take the URL, the main WebView loads it.
			if (!bridge.launchIntent(uri)) {
				bridge.getWebView().loadUrl(uri.toString());
			}
		} else {
			openInSystem(uri);
		}
		// Only the current popup with no dialog is closed. Posting lets the caller's return or
		// stopLoading run before destroy().
		if (dialog == null && view == popup) {
			bridge.executeOnMainThread(this::close);
		}
		return true;
	}

	private void showDialog(WebView view) {
		// At most one dialog exists, and only for the current popup; a replaced popup's navigation
		// is ignored.
		if (dialog != null || view != popup) {
			return;
		}
		// Wrap the WebView in a FrameLayout padded for system bars, display cutout and keyboard.
		FrameLayout container = new FrameLayout(activity);
		container.addView(view, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		ViewCompat.setOnApplyWindowInsetsListener(container, (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(
					WindowInsetsCompat.Type.systemBars()
							| WindowInsetsCompat.Type.displayCutout()
							| WindowInsetsCompat.Type.ime());
			v.setPadding(
					insets.left,
					insets.top,
					insets.right,
					insets.bottom);
			// The insets are consumed so the WebView inside does not apply them a second time on
			// top of this padding.
			return WindowInsetsCompat.CONSUMED;
		});
		dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar);
		dialog.setContentView(container);
		// Any dismissal of the current dialog also tears down the popup.
		dialog.setOnDismissListener(d -> { if (d == dialog) close(); });
		dialog.show();
	}

	private void openInSystem(Uri uri) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException ignored) {
			// No app installed to handle the scheme.
		}
	}

	private static boolean isInAppPopupHost(Uri uri) {
		if (!"https".equals(uri.getScheme())) return false;
		for (String host : IN_APP_POPUP_HOSTS) {
			if (host.equals(uri.getHost())) return true;
		}
		return false;
	}
}
