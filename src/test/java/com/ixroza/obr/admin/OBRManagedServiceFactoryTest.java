/*
 * Drives OBRManagedServiceFactory through the embedded framework's Config Admin, where each
 * factory configuration adds its repository URL to a RepositoryAdmin and puts its credentials and
 * server certificate into a CredentialStore. The test updates one configuration to a new URL and
 * scheme, disables it, and deletes both configurations, checking the listed URLs and the store
 * after each step. Config Admin applies changes on its own thread, so every check waits through
 * await.
 */
package com.ixroza.obr.admin;

import static com.ixroza.obr.Bundles.await;
import static com.ixroza.obr.Bundles.bundle;
import static com.ixroza.obr.Bundles.configAdmin;
import static com.ixroza.obr.Bundles.context;
import static com.ixroza.obr.Bundles.index;
import static com.ixroza.obr.Bundles.keystore;
import static com.ixroza.obr.Bundles.pem;
import static com.ixroza.obr.Bundles.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixroza.obr.security.CredentialEncoder;
import com.ixroza.obr.simple.EmptyRepository;
import com.ixroza.obr.simple.SimpleRepositoryAdminFactory;
import com.ixroza.obr.util.CredentialStore;

import com.sun.net.httpserver.HttpServer;

import java.net.URL;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.obr.Repository;
import org.osgi.service.obr.RepositoryAdmin;

public class OBRManagedServiceFactoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RepositoryAdmin admin;

    /**
     * URL strings of the admin's repositories, in the order listRepositories gives them, which the
     * list-equality checks below depend on.
     */
    private List<String> urls() {
        List<String> result = new ArrayList<String>();
        for (Repository repository : admin.listRepositories()) {
            result.add(repository.getURL().toString());
        }
        return result;
    }

    /**
     * Reads the arguments as key, value, key, value; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static Hashtable<String, Object> props(String... pairs) {
        Hashtable<String, Object> result = new Hashtable<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            result.put(pairs[i], pairs[i + 1]);
        }
        return result;
    }

    @Test
    public void configurationsManageRepositoryUrlsAndCredentials() throws Exception {
        bundle(tmp.getRoot(), "msf.a", "1.0");
        // The server below answers every path with this one-bundle index, so a.xml, b.xml and
        // c.xml all load the same content.
        final byte[] body = Files.readAllBytes(new java.io.File(index(tmp.getRoot()).toURI()).toPath());
        HttpServer server = serve(exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Only its PEM text is used, as the SSLCert value; the server itself speaks plain HTTP.
        X509Certificate cert = (X509Certificate) keystore(tmp.getRoot()).getCertificate("server");

        SimpleRepositoryAdminFactory adminFactory = new SimpleRepositoryAdminFactory();
        adminFactory.setBundleContext(context());
        // Built with no repositories, so urls() starts empty, which the final isEmpty check relies
        // on.
        admin = adminFactory.createRepositoryAdmin(new EmptyRepository(), new Repository[0]);
        CredentialStore store = new CredentialStore();
        OBRManagedServiceFactory factory = new OBRManagedServiceFactory();
        factory.setCredentialStore(store);
        factory.setRepositoryAdmin(admin);
        factory.setCredentialEncoders(Arrays.asList(new Reverse()));
        ServiceRegistration<ManagedServiceFactory> registration = context().registerService(
                ManagedServiceFactory.class, factory, props("service.pid", OBRManagedServiceFactory.CONFIG_PID));
        // a's host differs from that of b and c, which share host and port and differ only in
        // path.
        String port = ":" + server.getAddress().getPort();
        URL a = new URL("http://127.0.0.1" + port + "/a.xml");
        URL b = new URL("http://localhost" + port + "/b.xml");
        URL c = new URL("http://localhost" + port + "/c.xml");
        try {
            Configuration first = configAdmin().createFactoryConfiguration(OBRManagedServiceFactory.CONFIG_PID, null);
            first.update(props("url", a.toString(), "username", "joe", "passwd", "secret", "encrypt", "false",
                    "SSLCert", pem(cert)));
            await(() -> urls().contains(a.toString()));
            assertEquals("secret", store.getNamePassword(a).second());
            assertEquals(cert, store.getTrustedServerCertificate(a));

            Configuration second = configAdmin().createFactoryConfiguration(OBRManagedServiceFactory.CONFIG_PID, null);
            // With a scheme no registered encoder handles, the URL is still listed but no name and
            // password are stored.
            second.update(props("url", b.toString(), "username", "ann", "passwd", "x", "scheme", "unknown"));
            await(() -> urls().contains(b.toString()));
            assertNull(store.getNamePassword(b));
            // The same configuration moves to c with the reverse scheme, so Reverse decodes the
            // password "terces" to "secret".
            second.update(props("url", c.toString(), "username", "ann", "passwd", "terces", "scheme", "reverse"));
            // The update replaced b by c rather than adding c, so a and c remain, in that order.
            await(() -> urls().equals(Arrays.asList(a.toString(), c.toString())));
            // The lookup through b finds c's password, so the store does not tell apart two paths
            // on the same host and port.
            assertEquals("secret", store.getNamePassword(b).second());
            second.update(props("url", c.toString(), "enabled", "false"));
            await(() -> urls().equals(Arrays.asList(a.toString())));

            first.delete();
            await(() -> urls().isEmpty());
            // Deleting the configuration removes both its credentials and its trusted certificate.
            assertNull(store.getNamePassword(a));
            assertNull(store.getTrustedServerCertificate(a));
            second.delete();
        } finally {
            // The framework is shared by the whole test run, so the factory service must not
            // outlive this test.
            registration.unregister();
            server.stop(0);
        }
    }

    /**
     * Test encoder for the scheme "reverse" whose decode is its own encode, since reversing twice
     * gives back the input: "terces" decodes to "secret".
     */
    private static class Reverse implements CredentialEncoder {
        public String getScheme() {
            return "reverse";
        }

        public String encode(String plain) {
            return new StringBuilder(plain).reverse().toString();
        }

        public String decode(String encoded) {
            return encode(encoded);
        }
    }
}
