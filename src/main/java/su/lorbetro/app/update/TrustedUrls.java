package su.lorbetro.app.update;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * The single URL trust policy for updates: HTTPS on the default port, no user info, and
 * only the trusted host or its subdomains. Applied to the initial request and every redirect.
 */
final class TrustedUrls {

    private TrustedUrls() {}

    static URL require(String url) throws UpdateRejectedException {
        try {
            return require(new URL(url));
        } catch (MalformedURLException e) {
            throw new UpdateRejectedException("Malformed URL");
        }
    }

    static URL require(URL url) throws UpdateRejectedException {
        if (!isTrusted(url)) {
            throw new UpdateRejectedException(
                    "Untrusted URL: " + url.getProtocol() + "://" + url.getHost());
        }
        return url;
    }

    static boolean isTrusted(URL url) {
        // The check is case-sensitive, but URL stores the protocol in lowercase, so "HTTPS" also
        // passes.
        if (!"https".equals(url.getProtocol())) {
            return false;
        }
        if (url.getUserInfo() != null) {
            // A URL carrying credentials must never reach the update transport.
            return false;
        }

        // -1 means no explicit port, which for https is 443.
        int port = url.getPort();
        if (port != -1 && port != 443) {
            return false;
        }

        String host = url.getHost() == null ? "" : url.getHost().toLowerCase(Locale.ROOT);
        // The leading dot means only real subdomains pass; "xupdate-host.example" is rejected.
        return host.equals(UpdateConfig.TRUSTED_HOST)
                || host.endsWith("." + UpdateConfig.TRUSTED_HOST);
    }
}
