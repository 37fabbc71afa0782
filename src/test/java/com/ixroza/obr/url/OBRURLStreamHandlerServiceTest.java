/*
 * Checks that an obr URL names a resource by its id. The stream handler, backed by a repository
 * admin and registered for the obr protocol, returns the exact bytes of the bundle jar, and an id
 * the admin does not hold fails with IOException. The admin is filled from an index of a temporary
 * folder that holds one jar.
 */
package com.ixroza.obr.url;

import static com.ixroza.obr.Bundles.bundle;
import static com.ixroza.obr.Bundles.context;
import static com.ixroza.obr.Bundles.index;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.ixroza.obr.simple.EmptyRepository;
import com.ixroza.obr.simple.SimpleRepositoryAdminFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.obr.Repository;
import org.osgi.service.obr.RepositoryAdmin;
import org.osgi.service.url.URLConstants;
import org.osgi.service.url.URLStreamHandlerService;

public class OBRURLStreamHandlerServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void obrUrlsGiveTheBundleBytes() throws Exception {
        File jar = bundle(tmp.getRoot(), "url.a", "1.0");
        SimpleRepositoryAdminFactory factory = new SimpleRepositoryAdminFactory();
        factory.setBundleContext(context());
        RepositoryAdmin admin = factory.createRepositoryAdmin(new EmptyRepository(), new Repository[0]);
        // The index covers the temporary root, which holds only the url.a jar, so url.a/1.0.0 is
        // the only resource that can be found.
        admin.addRepository(index(tmp.getRoot()));
        OBRURLStreamHandlerService handler = new OBRURLStreamHandlerService();
        handler.setRepository(admin);
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        // Registering a URLStreamHandlerService with this protocol property makes the OSGi URL
        // handlers service route obr URLs created through java.net.URL to this handler.
        props.put(URLConstants.URL_HANDLER_PROTOCOL, "obr");
        ServiceRegistration<URLStreamHandlerService> registration =
                context().registerService(URLStreamHandlerService.class, handler, props);
        // Host and path together give url.a/1.0.0, the same id form that getResource uses.
        try (InputStream in = new URL("obr://url.a/1.0.0").openStream()) {
            assertArrayEquals(Files.readAllBytes(jar.toPath()), in.readAllBytes());
            try {
                // An id with no matching resource must fail when the stream is opened.
                new URL("obr://url.b/1.0.0").openStream();
                fail("opened a resource that the repository does not hold");
            } catch (IOException expected) {
            }
        } finally {
            // Unregistered in finally so the obr handler does not stay registered for later tests.
            registration.unregister();
        }
    }
}
