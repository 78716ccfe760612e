package su.lorbetro.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSigningInfo;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Collections;
import java.util.UUID;

import kotlin.coroutines.EmptyCoroutineContext;

/** What a device holds or does that Robolectric leaves to its runs: set by the host, never by the app. */
public final class Device {

	private Device() {
	}

	/** The active network: TYPE_WIFI is unmetered, TYPE_MOBILE metered. */
	public static void network(Context context, int type) {
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The certificate of the release key that tools/update-site.sh made. */
	public static Signature releaseCertificate() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("target/update-site/signer.p12")) {
			keys.load(in, "changeit".toCharArray());
		}
		return new Signature(keys.getCertificate("signer").getEncoded());
	}

	/** The installed app as signed with this certificate. */
	public static void installedSignedWith(Context context, Signature signature) {
		PackageInfo installed = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
		installed.signatures = new Signature[] { signature };
		installed.signingInfo = new SigningInfo();
		Shadow.<ShadowSigningInfo>extract(installed.signingInfo).setSignatures(installed.signatures);
	}

	/** Runs a worker as WorkManager would on its given run attempt, on this thread. */
	public static ListenableWorker.Result runWorker(Context context, Class<? extends androidx.work.Worker> worker,
			int runAttempt) throws Exception {
		WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
				new WorkerParameters.RuntimeExtras(), runAttempt, 0, Runnable::run, EmptyCoroutineContext.INSTANCE,
				null, null, null, null);
		return worker.getConstructor(Context.class, WorkerParameters.class).newInstance(context, parameters).doWork();
	}
}
