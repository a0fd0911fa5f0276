/*
 * Stand-in for the update server at updates.example, which can't be had here: serves the files of
 * one folder at https://updates.example/downloads/<name> on 127.0.0.1:443 (404 for what the folder
 * lacks), with the keytool-made key for updates.example that the build writes to
 * target/keys/updates.p12. stubs/hosts and the trust-store settings in surefire's argLine point the
 * app at it. The tests start it in-process; by itself, after `mvn test-compile`:
 * java -cp target/test-classes updates.UpdateServer FOLDER
 */
package updates;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    /** Requests answered so far, found or not. */
    public final AtomicInteger requests = new AtomicInteger();
    private final HttpsServer server;

    public UpdateServer(Path folder) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("target/keys/updates.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        Path root = folder.toAbsolutePath().normalize();
        server.createContext("/downloads/", exchange -> {
            requests.incrementAndGet();
            Path file = root.resolve(exchange.getRequestURI().getPath().substring("/downloads/".length())).normalize();
            byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        new UpdateServer(Path.of(args[0]));
        System.out.println("Serving " + args[0] + " at https://updates.example/downloads/");
    }
}
