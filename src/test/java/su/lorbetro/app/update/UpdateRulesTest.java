/*
 * Checks the update rules that run without a device: UpdateManifest.parse must normalise a good
 * manifest and reject bad ones with UpdateRejectedException, TrustedUrls must accept only HTTPS to
 * the update host on port 443, and SecureHttp.readBounded must refuse streams longer than its
 * limit.
 */
package su.lorbetro.app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.net.URL;

/** The update rules that need no device: manifest validation, URL trust and bounded reads. */
public class UpdateRulesTest {

    /**
     * 64 lowercase hex characters, the length of a SHA-256 digest.
     */
    private static final String SHA = "ab".repeat(32);

    @Test
    public void manifestIsValidatedAndNormalised() throws Exception {
        UpdateManifest manifest = UpdateManifest.parse(json(10001, SHA.toUpperCase(), ", \"notes\": \"" + "n".repeat(2500) + "\""));
        // The uppercase hash comes back lowercased.
        assertEquals(SHA, manifest.sha256);
        // The size and minSdk fields are absent, so -1 and 0 are the defaults.
        assertEquals(-1, manifest.size);
        assertEquals(0, manifest.minSdk);
        // The 2500-character notes are cut to 2000.
        assertEquals(2000, manifest.notes.length());
        // The rejected values include versionCode 2147483648 (one past the int maximum) and size
        // 157286401 (one byte over 150 MiB).
        for (String bad : new String[] { json(0, SHA, ""), json(2147483648L, SHA, ""), json(1, "abc", ""),
                json(1, SHA, ", \"size\": 0"), json(1, SHA, ", \"size\": 157286401"), "{", "{\"versionCode\": 1}",
                json(1, SHA, "").replace("https://dl.", "http://dl.") }) {
            assertThrows(bad, UpdateRejectedException.class, () -> UpdateManifest.parse(bad));
        }
    }

    @Test
    public void onlyHttpsToTheTrustedHostOnTheDefaultPortIsTrusted() throws Exception {
        // Scheme and host case is ignored, and an explicit :443 counts as the default port.
        for (String url : new String[] { "https://update-host.example/a", "HTTPS://DL.Update-Host.example:443/a" }) {
            assertTrue(url, TrustedUrls.isTrusted(new URL(url)));
        }
        for (String url : new String[] { "http://dl.update-host.example/a", "https://u:p@dl.update-host.example/a",
                "https://dl.update-host.example:8443/a", "https://xupdate-host.example/a",
                "https://update-host.example.evil.example/a" }) {
            assertFalse(url, TrustedUrls.isTrusted(new URL(url)));
        }
        assertThrows(UpdateRejectedException.class, () -> TrustedUrls.require("not a url"));
    }

    @Test
    public void boundedReadsRefuseAnythingPastTheLimit() throws Exception {
        // A stream of exactly the limit passes; one more byte is refused.
        assertEquals(10, SecureHttp.readBounded(new ByteArrayInputStream(new byte[10]), 10).length);
        assertThrows(UpdateRejectedException.class, () -> SecureHttp.readBounded(new ByteArrayInputStream(new byte[11]), 10));
    }

    /**
     * The text in more is inserted before the closing brace, so it must start with a comma.
     */
    private static String json(long versionCode, String sha256, String more) {
        return "{\"versionCode\": " + versionCode + ", \"versionName\": \"1\", \"apkUrl\": "
                + "\"https://dl.update-host.example/a.apk\", \"sha256\": \"" + sha256 + "\"" + more + "}";
    }
}
