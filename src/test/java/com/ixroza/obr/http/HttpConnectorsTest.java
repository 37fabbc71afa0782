/*
 * Reads a one-bundle index through RepositoryReader and a CompositeURLConnector from local HTTP
 * and HTTPS servers. Basic authentication works only while a callback handler fed by the
 * CredentialStore is registered with the HTTP connector through CallbackHandlerTracker. HTTPS
 * works only once the server's certificate is stored for the URL's host and port and an
 * SSLTrustManagerFactory is registered through X509TrustManagerFactoryTracker. JUnit builds a new
 * instance per test, so the store and the composite start empty each time.
 */
package com.ixroza.obr.http;

import static com.ixroza.obr.Bundles.bundle;
import static com.ixroza.obr.Bundles.index;
import static com.ixroza.obr.Bundles.keystore;
import static com.ixroza.obr.Bundles.pem;
import static com.ixroza.obr.Bundles.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ixroza.obr.http.spring.CallbackHandlerTracker;
import com.ixroza.obr.http.spring.X509TrustManagerFactoryTracker;
import com.ixroza.obr.serialize.RepositoryReader;
import com.ixroza.obr.ssl.SSLTrustManagerFactory;
import com.ixroza.obr.url.CompositeURLConnector;
import com.ixroza.obr.url.URLConnectionParams;
import com.ixroza.obr.util.CertificateManipulator;
import com.ixroza.obr.util.CredentialStore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpConnectorsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private URL file;
    private byte[] body;
    private final CredentialStore store = new CredentialStore();
    private final CompositeURLConnector connector = new CompositeURLConnector();
    /**
     * Follows at most one referral hop and loads every URL through the shared composite, to which
     * each test adds its own protocol connector.
     */
    private final RepositoryReader reader = new RepositoryReader(1, connector);

    @Before
    public void writeIndex() throws Exception {
        bundle(tmp.getRoot(), "net.a", "1.0");
        file = index(tmp.getRoot());
        body = Files.readAllBytes(Paths.get(file.toURI()));
    }

    private void reply(HttpExchange exchange, int status) throws IOException {
        // A length of -1 tells the JDK server there is no body, and it is used for every status
        // but 200.
        exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
        if (status == 200) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /**
     * Compares exact classes, so a subclass of the expected exception fails too; fail throws an
     * AssertionError, which the catch of Exception lets through.
     */
    private void readFails(URL url, Class<? extends Exception> expected) throws Exception {
        try {
            reader.readRepository(url);
            fail("read " + url);
        } catch (Exception e) {
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void basicAuthenticationAnswersFromTheCredentialStore() throws Exception {
        // The header a client sends for name joe and password secret; the server accepts only this
        // value.
        String expected = "Basic " + Base64.getEncoder().encodeToString("joe:secret".getBytes());
        HttpServer server = serve(exchange -> {
            if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 200);
            } else {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"obr\"");
                reply(exchange, 401);
            }
        });
        HttpURLConnector http = new HttpURLConnector();
        connector.addConnector(http, Map.of(CompositeURLConnector.PROP_PROTOCOL, "http"));
        HttpAuthCallbackHandler handler = new HttpAuthCallbackHandler();
        handler.setCredentialStore(store);
        CallbackHandlerTracker tracker = new CallbackHandlerTracker();
        tracker.setHttpURLConnector(http);
        tracker.setHttpsURLConnector(new HttpsURLConnector());
        tracker.addCallbackHandler(handler, Map.of());
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/index.xml");
        try {
            URLConnectionParams params = new URLConnectionParams();
            params.setRequestProperty("Authorization", expected);
            // A fresh composite with no registered connectors still yields an HttpURLConnection
            // here, and the explicit header alone gets a 200, which shows the server side works.
            assertEquals(200, ((HttpURLConnection) new CompositeURLConnector().connect(url, params)).getResponseCode());
            readFails(url, HttpBasicAuthenticationException.class);
            store.setNamePassword(url, "joe", "wrong");
            readFails(url, HttpBasicAuthenticationException.class);
            store.setNamePassword(url, "joe", "secret");
            assertEquals("net.a", reader.readRepository(url).getResources()[0].getSymbolicName());
            // With the handler removed, the stored password is no longer offered, so reading fails
            // again.
            tracker.removeCallbackHandler(handler, Map.of());
            readFails(url, HttpBasicAuthenticationException.class);
            // The file URL still reads through the same composite, which has only an http
            // connector registered.
            assertEquals(1, reader.readRepository(file).getResources().length);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void httpsTrustsAServerCertificateStoredForItsHostAndPort() throws Exception {
        KeyStore keys = keystore(tmp.getRoot());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers matter on the server side; the client's trust decides each read below.
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> reply(exchange, 200));
        server.start();

        HttpsURLConnector https = new HttpsURLConnector();
        connector.addConnector(https, Map.of(CompositeURLConnector.PROP_PROTOCOL, "https"));
        SSLTrustManagerFactory trust = new SSLTrustManagerFactory();
        trust.setCredentialStore(store);
        X509TrustManagerFactoryTracker tracker = new X509TrustManagerFactoryTracker();
        tracker.setHttpsURLConnector(https);
        tracker.addTrustManagerFactory(trust, Map.of());
        int port = server.getAddress().getPort();
        // localhost is one of the names the certificate was made for, so only trust, not the host
        // name, can make the read fail.
        URL url = new URL("https://localhost:" + port + "/index.xml");
        try {
            X509Certificate[] presented = null;
            try {
                reader.readRepository(url);
                fail("untrusted server read");
            } catch (HttpsServerCertificateValidationException e) {
                // The exception carries the chain the server presented, with its own certificate
                // first.
                presented = e.getCertificate();
            }
            assertEquals(keys.getCertificate("server"), presented[0]);
            // Round-trips the certificate through PEM text and CertificateManipulator, in the form
            // a configuration would supply it.
            X509Certificate cert = new CertificateManipulator().getCertificates(pem(presented[0]))[0];
            // Stored for port+1, the certificate is not trusted for this URL's port, so trust is
            // keyed by host and port.
            store.addTrustedServerCertificate(new URL("https://localhost:" + (port + 1) + "/"), cert);
            readFails(url, HttpsServerCertificateValidationException.class);
            store.addTrustedServerCertificate(url, cert);
            assertEquals("net.a", reader.readRepository(url).getResources()[0].getSymbolicName());
        } finally {
            server.stop(0);
        }
    }
}
