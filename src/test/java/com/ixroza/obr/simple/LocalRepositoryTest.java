/*
 * Tests repositories that present framework bundles as resources. The read-only one lists one
 * resource per installed bundle. The manageable one installs, starts, stops, updates and
 * uninstalls bundles, and keeps a dirty flag that refresh clears. The bundle-backed one turns
 * manifest headers into ids, properties, requirement filters and capabilities. Test jars are
 * written to a temporary folder, and describe rebuilds a matching resource description from a
 * jar's file name.
 */
package com.ixroza.obr.simple;

import static com.ixroza.obr.Bundles.bundle;
import static com.ixroza.obr.Bundles.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.osgi.service.obr.Capability;
import org.osgi.service.obr.Requirement;
import org.osgi.service.obr.Resource;

public class LocalRepositoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsTheFrameworkBundles() throws Exception {
        BundleContext ctx = context();
        // One resource is expected for each bundle the context reports, the system bundle
        // included.
        Resource[] resources = new LocalRepository(ctx).getResources();
        assertEquals(ctx.getBundles().length, resources.length);
        Resource system = null;
        // Keeps the resource whose bundle has id 0, the system bundle; all other resources leave
        // the current pick unchanged.
        for (Resource resource : resources) {
            system = ((LocalRepository.LocalResource) resource).getBundle().getBundleId() == 0 ? resource : system;
        }
        // The system bundle's execution environment capability is expected second from last, so
        // this check depends on the order in which capabilities are built.
        assertEquals("ee", system.getCapabilities()[system.getCapabilities().length - 2].getName());
        assertEquals(ctx.getBundle(0), ((LocalRepository.LocalResource) system).getBundle());
    }

    @Test
    public void installsStartsStopsUpdatesAndRemovesBundles() throws Exception {
        BundleContext ctx = context();
        ManageableLocalRepository repository = new ManageableLocalRepository(ctx);
        File v1 = bundle(tmp.getRoot(), "loc.a", "1.0");
        // A just-installed bundle is expected to count as stopped, and installing marks the
        // repository dirty until refresh is called.
        Resource resource = repository.install(describe(v1), new FileInputStream(v1));
        assertTrue(repository.contains(resource) && repository.isStopped(resource) && repository.isDirty());
        repository.start(resource);
        assertTrue(repository.isStarted(resource) && !repository.isStopped(resource));
        repository.stop(resource);
        assertTrue(repository.isStopped(resource));

        File v2 = bundle(tmp.getRoot(), "loc.a", "2.0");
        // Update replaces the content of the existing bundle, so the same LocalResource afterwards
        // wraps a bundle that reports version 2.0.0.
        repository.update(resource, new FileInputStream(v2));
        Bundle bundle = ((LocalRepository.LocalResource) resource).getBundle();
        assertEquals(new Version(2, 0, 0), bundle.getVersion());
        assertEquals(resource, repository.remove(resource));
        assertEquals(Bundle.UNINSTALLED, bundle.getState());
        // Once the bundle is uninstalled, a description of its newer version is no longer
        // contained; after refresh, the same holds for the original version.
        assertFalse(repository.contains(describe(v2)));
        repository.refresh();
        assertFalse(repository.isDirty());
        assertFalse(repository.contains(describe(v1)));

        // Fragment-Host makes this a fragment, and OSGi never starts fragments, so start below
        // must neither throw nor report it as started.
        File fragment = bundle(tmp.getRoot(), "loc.frag", "1.0", "Fragment-Host: system.bundle");
        Resource installed = repository.install(describe(fragment), new FileInputStream(fragment));
        repository.start(installed);
        assertFalse(repository.isStarted(installed));
        repository.remove(installed);
        // An empty description installs nothing, and install reports this by returning null rather
        // than throwing.
        assertNull(repository.install(new SimpleResource(), null));
    }

    @Test
    public void headersBecomeRequirementsAndCapabilities() throws Exception {
        // Extra manifest headers come as "Name: value" strings: a versioned import, an optional
        // import, a required bundle, an export, two categories and an update strategy.
        File file = bundle(tmp.getRoot(), "hdr.a", "1.2", "Bundle-SymbolicName: hdr.a;singleton:=true",
                "Import-Package: hdr.x;version=\"[1.0,2.0)\", hdr.y;version=\"(1.0,1.5]\";resolution:=optional",
                "Require-Bundle: hdr.b;bundle-version=1.1", "Export-Package: hdr.api;version=3.0",
                "Bundle-Category: c1, c2", "Update-Strategy: immediate");
        Bundle bundle = context().installBundle(file.toURI().toString());
        try {
            // The bundle-backed repository is built over an explicit bundle array, here only the
            // bundle just installed.
            Resource resource = new BundleRepository(context(), new Bundle[] {bundle}).getResources()[0];
            // The id joins symbolic name and normalised version with a slash, so Bundle-Version
            // 1.2 gives hdr.a/1.2.0.
            assertEquals("hdr.a/1.2.0", resource.getId());
            assertEquals("hdr.a", resource.getSymbolicName());
            assertEquals(file.toURI().toURL(), resource.getURL());
            assertEquals("immediate", resource.getProperties().get("update-strategy"));
            assertEquals(2, resource.getCategories().length);
            Requirement[] reqs = resource.getRequirements();
            // A closed lower bound becomes version>=low, and an open upper bound becomes a negated
            // version>=high; [1.0,2.0) thus gives version>=1.0.0 and not version>=2.0.0.
            assertEquals("(&(package=hdr.x)(version>=1.0.0)(!(version>=2.0.0)))", reqs[0].getFilter());
            // The open lower bound of (1.0,1.5] turns into a negated version<=1.0.0, and the
            // closed upper bound stays as version<=1.5.0.
            assertEquals("(&(package=hdr.y)(!(version<=1.0.0))(version<=1.5.0))", reqs[1].getFilter());
            assertTrue(reqs[1].isOptional() && !reqs[0].isOptional());
            // A bare bundle-version of 1.1 acts only as a lower bound, with no upper clause.
            assertEquals("(&(symbolicname=hdr.b)(version>=1.1.0))", reqs[2].getFilter());
            Capability export = resource.getCapabilities()[0];
            // The export's version property is compared with a Version object, not the string 3.0,
            // and the export comes before the bundle capability.
            assertEquals(new Version(3, 0, 0), export.getProperties().get("version"));
            assertEquals("bundle", resource.getCapabilities()[1].getName());
        } finally {
            // Uninstalled in finally so the framework does not keep this bundle after the test,
            // whether it passes or fails.
            bundle.uninstall();
        }
    }

    /**
     * Rebuilds a description from a jar file name and a URL pointing at that file; it relies on
     * the builder to turn the two headers into the id and version used for matching.
     */
    private static Resource describe(File file) throws Exception {
        Hashtable<String, String> headers = new Hashtable<String, String>();
        // Everything from the first hyphen onward is cut, so a file named loc.a-1.0.jar gives the
        // name loc.a.
        String name = file.getName().replaceFirst("-.*", "");
        headers.put("Bundle-SymbolicName", name);
        // The greedy prefix makes the captured group everything after the last hyphen up to .jar,
        // so loc.a-1.0.jar gives 1.0.
        headers.put("Bundle-Version", file.getName().replaceFirst(".*-(.*)\\.jar", "$1"));
        // The cast is needed because only SimpleResource offers setUrl, and the URL must be set
        // for contains to compare against an installed bundle.
        SimpleResource resource = (SimpleResource) new SimpleResourceBuilder(context()).create(headers);
        resource.setUrl(file.toURI().toURL());
        return resource;
    }
}
