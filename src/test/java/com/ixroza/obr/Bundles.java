package com.ixroza.obr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import com.ixroza.obr.generate.RepositoryGenerator;
import com.ixroza.obr.serialize.RepositoryWriter;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Test support: one embedded Felix framework for the whole test run, and bundle jars written on demand.
 */
public final class Bundles {

    private static Framework framework;

    public static synchronized BundleContext context() throws Exception {
        if (framework == null) {
            Map<String, String> config = new HashMap<String, String>();
            config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
            config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
            config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.cm;version=1.6.0");
            framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
            framework.start();
        }
        return framework.getBundleContext();
    }

    /** Writes a jar whose manifest holds the given "Name: value" headers. */
    public static File jar(File dir, String file, String... headers) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        for (String header : headers) {
            int colon = header.indexOf(':');
            manifest.getMainAttributes().putValue(header.substring(0, colon), header.substring(colon + 1).trim());
        }
        File result = new File(dir, file);
        new JarOutputStream(new FileOutputStream(result), manifest).close();
        return result;
    }

    /** Writes a bundle jar named after its symbolic name and version. */
    public static File bundle(File dir, String name, String version, String... headers) throws IOException {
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
            new RepositoryWriter().writeRepository(new RepositoryGenerator().generate(dir, dir.getName()), out);
        }
        return index.toURI().toURL();
    }
}
