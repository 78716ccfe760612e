package su.lorbetro.app.host;

import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's SigningInfo ignores the signing details that the framework builds it from when it
 * reads an archive; a device's keeps them.
 */
@Implements(SigningInfo.class)
public class ShadowSigningInfo extends org.robolectric.shadows.ShadowSigningInfo {

	@Implementation
	protected void __constructor__(SigningDetails details) {
		setSignatures(details.getSignatures());
		setPastSigningCertificates(details.getPastSigningCertificates());
	}
}
