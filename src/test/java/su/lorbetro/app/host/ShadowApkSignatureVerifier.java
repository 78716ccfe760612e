package su.lorbetro.app.host;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.parsing.result.ParseInput;
import android.content.pm.parsing.result.ParseResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * A device reads an archive's signing certificates; the framework's reader fails on the JVM
 * (it needs a file descriptor's native handle). This reads the archive's v1 (JAR) signature with
 * the JDK's verifying JarFile instead: every entry must be signed, and tampering is refused.
 */
@Implements(className = "android.util.apk.ApkSignatureVerifier", isInAndroidSdk = false)
public class ShadowApkSignatureVerifier {

	@Implementation
	protected static ParseResult<SigningDetails> verifySignatures(ParseInput input, String apkPath,
			int minSignatureSchemeVersion, boolean verifyFull) {
		try (JarFile jar = new JarFile(apkPath, true)) {
			Set<Signature> signers = new LinkedHashSet<>();
			for (JarEntry entry : Collections.list(jar.entries())) {
				if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
					continue;
				}
				try (InputStream in = jar.getInputStream(entry)) {
					in.transferTo(OutputStream.nullOutputStream());   // verified once read to its end
				}
				if (entry.getCertificates() == null) {
					return input.error(PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES, "Unsigned entry " + entry.getName());
				}
				signers.add(new Signature(entry.getCertificates()[0].getEncoded()));
			}
			return input.success(new SigningDetails(signers.toArray(new Signature[0]), SigningDetails.SignatureSchemeVersion.JAR));
		} catch (Exception e) {
			return input.error(PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES, "Cannot verify " + apkPath, e);
		}
	}
}
