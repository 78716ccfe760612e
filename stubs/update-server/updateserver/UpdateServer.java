/*
 * Stand-in for the vendor's update server, which can't be had here. It serves the files of a
 * folder over HTTPS, with a certificate made for the update host (tools/update-site.sh), and
 * reaches clients as that host through an HTTP CONNECT proxy on this machine: the app's code
 * keeps its URL, and the JVM is pointed here by its standard settings
 *   -Dhttps.proxyHost=localhost -Dhttps.proxyPort=PORT
 *   -Djavax.net.ssl.trustStore=target/update-site/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit
 * A file NAME.redirect in the folder answers a request for NAME with a 302 to the URL it holds,
 * as the vendor's CDN may redirect.
 * Run: java stubs/update-server/updateserver/UpdateServer.java FOLDER PORT KEYSTORE.p12 [PASSWORD]
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer implements AutoCloseable {

    private final HttpsServer https;
    private final ServerSocket proxy;

    private UpdateServer(Path root, int proxyPort, Path keyStore, char[] password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        Path served = root.toAbsolutePath().normalize();
        https.createContext("/", exchange -> serve(served, exchange));
        https.start();
        proxy = new ServerSocket(proxyPort, 50, loopback);
        Thread acceptor = new Thread(this::acceptTunnels, "update-server-proxy");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Serves root over HTTPS; the proxy listens on proxyPort (0 picks a free one). */
    public static UpdateServer start(Path root, int proxyPort, Path keyStore, char[] password) throws Exception {
        return new UpdateServer(root, proxyPort, keyStore, password);
    }

    public int proxyPort() {
        return proxy.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        proxy.close();
        https.stop(0);
    }

    private static void serve(Path root, HttpExchange exchange) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        Path redirect = file.resolveSibling(file.getFileName() + ".redirect");
        boolean served = "GET".equals(exchange.getRequestMethod()) && file.startsWith(root);
        if (served && Files.isRegularFile(redirect)) {
            exchange.getResponseHeaders().set("Location", Files.readString(redirect).trim());
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        if (!served || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type",
                file.toString().endsWith(".json") ? "application/json" : "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Each CONNECT, whatever host it names, is tunnelled to the HTTPS server: it is that host. */
    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client), "update-server-tunnel").start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            String head = readHead(in);
            OutputStream out = client.getOutputStream();
            if (!head.startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Thread upstream = new Thread(() -> pipe(in, server), "update-server-upstream");
            upstream.start();
            pipe(server.getInputStream(), client);
            upstream.join();
        } catch (IOException | InterruptedException ignored) {
            // The client or the server hung up.
        }
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b == -1) {
                break;
            }
            head.append((char) b);
        }
        return head.toString();
    }

    private static void pipe(InputStream in, Socket to) {
        try {
            in.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
            // The other side closed the tunnel.
        }
    }

    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[0]);
        char[] password = (args.length > 3 ? args[3] : "changeit").toCharArray();
        UpdateServer server = start(root, Integer.parseInt(args[1]), Path.of(args[2]), password);
        System.out.println("Serving " + root.toAbsolutePath() + " as the update host, through the proxy localhost:" + server.proxyPort());
    }
}
