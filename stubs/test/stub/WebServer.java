package stub;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the web servers of the trusted origin (exercise images) and of version.json: serves
 * the files under target/www over HTTPS on this machine (127.0.0.1:443), with the certificate that
 * android.sh made in target/stub.p12. Surefire's argLine points both host names at 127.0.0.1
 * (stubs/hosts) and trusts that certificate, so no request leaves this machine.
 */
public final class WebServer {
  public static final Path ROOT = Paths.get("target", "www").toAbsolutePath();
  private static HttpsServer server;

  private WebServer() {}

  public static synchronized void start() throws Exception {
    if (server != null) return;
    Files.createDirectories(ROOT);
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
      keys.load(input, password);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext(
        "/",
        exchange -> {
          Path file = ROOT.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
          if (!file.startsWith(ROOT) || !Files.isRegularFile(file)) exchange.sendResponseHeaders(404, -1);
          else {
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
              output.write(body);
            }
          }
          exchange.close();
        });
    server.start();
  }
}
