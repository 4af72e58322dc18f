/*
 * Starts a MockWebServer over TLS on the loopback address at port 443, with the key pair loaded
 * from the PKCS12 file named by the blackeye.tls system property. take then returns recorded
 * requests by path prefix. The port is fixed, so a second server can only start after the first is
 * shut down.
 */
package net.velnetec.blackeye;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Plays the hosts of stubs/hosts on 127.0.0.1:443 with the build's test key pair. */
final class TestHosts {
  private TestHosts() {}

  static MockWebServer start(Dispatcher dispatcher) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(System.getProperty("blackeye.tls"))) {
      store.load(input, "blackeye".toCharArray());
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, "blackeye".toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    // Null trust managers and random source: the server presents its own key and asks no client
    // certificate.
    context.init(keys.getKeyManagers(), null, null);
    MockWebServer server = new MockWebServer();
    server.useHttps(context.getSocketFactory(), false);
    server.setDispatcher(dispatcher);
    server.start(InetAddress.getByName("127.0.0.1"), 443);
    return server;
  }

  /** The next request whose path starts with prefix; the app's own update check may come first. */
  static RecordedRequest take(MockWebServer server, String prefix) throws InterruptedException {
    RecordedRequest request;
    // takeRequest waits up to 10 s and gives null on timeout, which ends the loop, so a request
    // that never comes yields null.
    do request = server.takeRequest(10, TimeUnit.SECONDS);
    while (request != null && !request.getPath().startsWith(prefix));
    return request;
  }
}
