package su.lorbetro.app;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Passes HTTP errors on to the Capacitor bridge only for server errors (status 500 and above);
 * client errors (4xx) are ignored here and left to the page's own handling.
 */
final class MainWebViewClient extends BridgeWebViewClient {

	private static final int FIRST_SERVER_ERROR_STATUS = 500;

	MainWebViewClient(Bridge bridge) {
		super(bridge);
	}

	@Override
	public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
		// The bound is inclusive. For example, 404 is dropped, while 500 and 503 are forwarded to
		// the bridge.
		if (errorResponse.getStatusCode() >= FIRST_SERVER_ERROR_STATUS) {
			super.onReceivedHttpError(view, request, errorResponse);
		}
	}
}
