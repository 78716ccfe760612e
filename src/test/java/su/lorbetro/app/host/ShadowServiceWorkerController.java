package su.lorbetro.app.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no WebView provider, so ServiceWorkerController.getInstance() throws there;
 * a device's controller keeps the client that Capacitor's bridge sets.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

	private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
		private ServiceWorkerClient client;

		@Override
		public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
			return null;
		}

		@Override
		public void setServiceWorkerClient(ServiceWorkerClient client) {
			this.client = client;
		}
	};

	@Implementation
	protected static ServiceWorkerController getInstance() {
		return INSTANCE;
	}
}
