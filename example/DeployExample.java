// Example, not a test: does the host's part for the library. It starts an embedded Felix framework, wires
// the library's classes as a dependency-injection container would, indexes a folder of bundle jars, hands
// the index URL to OBRManagedServiceFactory as ConfigAdmin would, then deploys and starts one bundle with
// what it requires. Usage: DeployExample <folder-of-bundle-jars> <symbolic-name>
import com.ixroza.obr.OBRDeployVetoListener;
import com.ixroza.obr.admin.OBRManagedServiceFactory;
import com.ixroza.obr.generate.RepositoryGenerator;
import com.ixroza.obr.http.HttpAuthCallbackHandler;
import com.ixroza.obr.http.HttpURLConnector;
import com.ixroza.obr.http.HttpsURLConnector;
import com.ixroza.obr.http.spring.CallbackHandlerTracker;
import com.ixroza.obr.http.spring.X509TrustManagerFactoryTracker;
import com.ixroza.obr.serialize.RepositoryWriter;
import com.ixroza.obr.simple.ManageableLocalRepository;
import com.ixroza.obr.simple.SimpleRepositoryAdminFactory;
import com.ixroza.obr.ssl.SSLTrustManagerFactory;
import com.ixroza.obr.url.CompositeURLConnector;
import com.ixroza.obr.util.CredentialStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.obr.Repository;
import org.osgi.service.obr.RepositoryAdmin;
import org.osgi.service.obr.Resolver;
import org.osgi.service.obr.Resource;

public class DeployExample {

    /**
     * Indexed by the position of the single bit set in Bundle.getState(): INSTALLED is 2, which
     * has one trailing zero, so it gives index 1; ACTIVE is 32, which gives 5.
     */
    private static final String[] STATES = {"UNINSTALLED", "INSTALLED", "RESOLVED", "STARTING", "STOPPING", "ACTIVE"};

    /**
     * Needs two arguments; the folder is read before the framework starts, and the symbolic name
     * is read inside the try, so a missing name still stops the framework.
     */
    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        // Takes the first FrameworkFactory that ServiceLoader finds on the class path, and next()
        // throws if there is none; storage goes to a new temporary folder, cleaned on first init,
        // so each run starts with no installed bundles.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
                Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        framework.start();
        try {
            deploy(framework.getBundleContext(), folder, args[1]);
        } finally {
            // Runs even when deploy throws; waitForStop then waits up to ten seconds for the
            // shutdown.
            framework.stop();
            framework.waitForStop(10000);
        }
    }

    private static void deploy(BundleContext ctx, File folder, String symbolicName) throws Exception {
        // connectors by protocol, with credentials and trusted certificates from one store
        CredentialStore store = new CredentialStore();
        HttpURLConnector http = new HttpURLConnector();
        HttpsURLConnector https = new HttpsURLConnector();
        // Each connector is added with a property map naming its protocol, as a container would
        // pass service properties; the composite is the one connector handed to the admin factory
        // below.
        CompositeURLConnector connector = new CompositeURLConnector();
        connector.addConnector(http, Map.of(CompositeURLConnector.PROP_PROTOCOL, "http"));
        connector.addConnector(https, Map.of(CompositeURLConnector.PROP_PROTOCOL, "https"));
        // The same store also goes to the trust manager factory and to OBRManagedServiceFactory,
        // so credentials and certificates come from one place.
        HttpAuthCallbackHandler callbackHandler = new HttpAuthCallbackHandler();
        callbackHandler.setCredentialStore(store);
        // The tracker is given both connectors before a handler is added, so the handler has
        // connectors to attach to.
        CallbackHandlerTracker callbacks = new CallbackHandlerTracker();
        callbacks.setHttpURLConnector(http);
        callbacks.setHttpsURLConnector(https);
        callbacks.addCallbackHandler(callbackHandler, Map.of());
        SSLTrustManagerFactory trust = new SSLTrustManagerFactory();
        trust.setCredentialStore(store);
        X509TrustManagerFactoryTracker trustTracker = new X509TrustManagerFactoryTracker();
        trustTracker.setHttpsURLConnector(https);
        trustTracker.addTrustManagerFactory(trust, Map.of());

        // the repository admin over the framework, and the factory that configures its repositories
        SimpleRepositoryAdminFactory adminFactory = new SimpleRepositoryAdminFactory();
        adminFactory.setBundleContext(ctx);
        adminFactory.setUrlConnector(connector);
        // Only logs and returns true, so nothing is refused; a false from install or update makes
        // the admin skip that resource during deploy.
        adminFactory.setListeners(List.of(new OBRDeployVetoListener() {
            public boolean install(Resource resource, Repository repo) {
                System.out.println("deploying " + resource);
                return true;
            }

            public boolean update(Resource current, Resource resource, Repository repo) {
                System.out.println("updating " + current + " to " + resource);
                return true;
            }
        }));
        // The local repository wraps the framework's bundle context and is the deploy target; the
        // empty array means no network repositories until one is configured below.
        RepositoryAdmin admin = adminFactory.createRepositoryAdmin(new ManageableLocalRepository(ctx), new Repository[0]);
        OBRManagedServiceFactory repositories = new OBRManagedServiceFactory();
        repositories.setCredentialStore(store);
        repositories.setRepositoryAdmin(admin);

        File index = new File(folder, "repository.xml");
        try (OutputStream out = new FileOutputStream(index)) {
            // The folder's own name becomes the repository name in the generated index.
            new RepositoryWriter().writeRepository(new RepositoryGenerator().generate(folder, folder.getName()), out);
        }
        Hashtable<String, Object> config = new Hashtable<>();
        config.put(OBRManagedServiceFactory.URL_PROP, index.toURI().toString());
        // Called as ConfigAdmin would call it, with a configuration id and properties whose URL
        // entry points at the index as a file URI.
        repositories.updated("example", config);

        // Every resource whose symbolicname property matches is added, so several versions of one
        // bundle would all be added; deploy(true) resolves first, then installs and starts.
        Resolver resolver = admin.resolver();
        for (Resource resource : admin.discoverResources("(symbolicname=" + symbolicName + ")")) {
            resolver.add(resource);
        }
        resolver.deploy(true);
        // Lists every bundle the framework knows, including the system bundle, with its state name
        // taken from STATES.
        for (Bundle bundle : ctx.getBundles()) {
            System.out.println(bundle.getSymbolicName() + " " + bundle.getVersion() + " "
                    + STATES[Integer.numberOfTrailingZeros(bundle.getState())]);
        }
    }
}
