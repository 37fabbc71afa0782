package com.ixroza.obr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.Callable;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import com.ixroza.obr.generate.RepositoryGenerator;
import com.ixroza.obr.serialize.RepositoryWriter;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Assert;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Test support: one embedded Felix framework for the whole test run, and bundle jars written on demand.
 */
public final class Bundles {

    /**
     * One framework for every test in the JVM. It is created lazily under the class lock and never
     * stopped here.
     */
    private static Framework framework;

    public static synchronized BundleContext context() throws Exception {
        if (framework == null) {
            Map<String, String> config = new HashMap<String, String>();
            // Storage goes to a new temp directory and is cleaned on first init, so no bundles
            // carry over from an earlier run.
            config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
            config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
            // The system bundle exports the ConfigAdmin API from the class path. The installed
            // ConfigAdmin bundle then shares the ConfigurationAdmin class these tests cast to.
            config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.cm;version=1.6.0");
            // Takes the first FrameworkFactory on the class path. If none is present, next()
            // throws NoSuchElementException.
            framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
            framework.start();
        }
        return framework.getBundleContext();
    }

    /** Felix ConfigAdmin, installed into the framework on first use. */
    public static synchronized ConfigurationAdmin configAdmin() throws Exception {
        final BundleContext ctx = context();
        if (ctx.getServiceReference(ConfigurationAdmin.class) == null) {
            // Installs the jar that holds the Felix ConfigAdmin activator, found through the class
            // path location of that class.
            ctx.installBundle(org.apache.felix.cm.impl.Activator.class.getProtectionDomain().getCodeSource()
                    .getLocation().toString()).start();
            // The service may register after start() returns, so poll for it.
            await(() -> ctx.getServiceReference(ConfigurationAdmin.class) != null);
        }
        ServiceReference<ConfigurationAdmin> ref = ctx.getServiceReference(ConfigurationAdmin.class);
        return ctx.getService(ref);
    }

    /** Waits up to ten seconds for what a host does in its own thread. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // At most 500 polls of 20 ms each, about ten seconds.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
        }
        // One last check after the loop, so a condition that turns true on the final poll still
        // passes. Otherwise the test fails.
        Assert.assertTrue(condition.call());
    }

    /** Starts the JDK's HTTP server on 127.0.0.1 with one handler for every path. */
    public static HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port; read it back from getAddress(). Backlog 0 means
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** Makes a self-signed server certificate for 127.0.0.1 and localhost with the JDK's keytool, password "changeit". */
    public static KeyStore keystore(File dir) throws Exception {
        File store = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "server",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "2")
                .inheritIO().start();
        // A nonzero keytool exit fails the test before the store is read.
        Assert.assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        return keys;
    }

    /** The certificate as PEM text. */
    public static String pem(X509Certificate cert) throws Exception {
        // The MIME encoder wraps the Base64 text at 76 characters per line.
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    /** Writes a jar whose manifest holds the given "Name: value" headers. */
    public static File jar(File dir, String file, String... headers) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        for (String header : headers) {
            // Every header needs a colon, or substring throws. Only the first colon splits, so
            // values may contain colons.
            int colon = header.indexOf(':');
            manifest.getMainAttributes().putValue(header.substring(0, colon), header.substring(colon + 1).trim());
        }
        File result = new File(dir, file);
        // The jar holds only its manifest, with no entries.
        new JarOutputStream(new FileOutputStream(result), manifest).close();
        return result;
    }

    /** Writes a bundle jar named after its symbolic name and version. */
    public static File bundle(File dir, String name, String version, String... headers) throws IOException {
        // The three bundle headers go first. A caller header with the same name overwrites them,
        // because putValue replaces the value.
        String[] all = new String[headers.length + 3];
        all[0] = "Bundle-ManifestVersion: 2";
        all[1] = "Bundle-SymbolicName: " + name;
        all[2] = "Bundle-Version: " + version;
        System.arraycopy(headers, 0, all, 3, headers.length);
        return jar(dir, name + "-" + version + ".jar", all);
    }

    /** Indexes the bundle jars of a folder into its index.xml, as a caller of the generator and writer does. */
    public static URL index(File dir) throws Exception {
        File index = new File(dir, "index.xml");
        try (OutputStream out = new FileOutputStream(index)) {
            // The repository is named after the folder and covers the jars in it.
            new RepositoryWriter().writeRepository(new RepositoryGenerator().generate(dir, dir.getName()), out);
        }
        return index.toURI().toURL();
    }
}
