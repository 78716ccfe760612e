package su.lorbetro.app.update;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** HTTPS GET restricted to trusted URLs, including every redirect, plus a bounded reader. */
final class SecureHttp {

    private SecureHttp() {
    }

    /** Opens a GET connection whose final URL passes {@link TrustedUrls}. */
    static HttpURLConnection openGet(String url) throws IOException, UpdateRejectedException {
        URL target = TrustedUrls.require(url);
        // Allows the first request plus up to MAX_REDIRECTS hops; with 3, at most 4 connections
        // are opened.
        for (int redirects = 0; redirects <= UpdateConfig.MAX_REDIRECTS; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            // Redirects are followed manually so each target is checked against the trust policy.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(UpdateConfig.CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(UpdateConfig.READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            // The payload is verified by SHA-256; never alter its bytes via gzip/deflate.
            connection.setRequestProperty("Accept-Encoding", "identity");

            int code = connection.getResponseCode();
            if (isRedirect(code)) {
                String location = connection.getHeaderField("Location");
                // Each hop's connection is closed before the next is opened, so the loop never
                // leaks connections.
                connection.disconnect();
                if (location == null) {
                    throw new IOException("Redirect without Location");
                }
                // A relative Location resolves against the current URL, and every hop must pass
                // the trust policy again.
                target = TrustedUrls.require(new URL(target, location));
                continue;
            }
            // Any other status, including 2xx codes other than 200, is an error; the caller only
            // ever gets a 200 response.
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code);
            }
            return connection;
        }
        throw new IOException("Too many redirects");
    }

    /**
     * Reads at most {@code maxBytes} and fails if the stream is larger.
     */
    static byte[] readBounded(InputStream in, int maxBytes) throws IOException, UpdateRejectedException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int read; (read = in.read(buf)) != -1; ) {
            // Checked before writing, so the buffer never grows past maxBytes.
            if (out.size() + read > maxBytes) {
                throw new UpdateRejectedException("Response too large");
            }
            out.write(buf, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * 307 and 308 have no named constants in HttpURLConnection, so they are written as literals.
     */
    private static boolean isRedirect(int code) {
        return code == HttpURLConnection.HTTP_MOVED_PERM
                || code == HttpURLConnection.HTTP_MOVED_TEMP
                || code == HttpURLConnection.HTTP_SEE_OTHER
                || code == 307
                || code == 308;
    }
}
