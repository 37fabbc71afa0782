/*
 * Generates a repository from a folder holding two bundles, a jar without bundle headers and a
 * text file, and checks that only the bundles become resources. It also checks how their headers
 * turn into properties, capabilities and requirement filters. Finally a fragment's host
 * requirement is matched against the host's bundle capability.
 */
package com.ixroza.obr.generate;

import static com.ixroza.obr.Bundles.bundle;
import static com.ixroza.obr.Bundles.jar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixroza.obr.simple.SimpleResource;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Version;
import org.osgi.service.obr.Capability;
import org.osgi.service.obr.Repository;
import org.osgi.service.obr.Requirement;
import org.osgi.service.obr.Resource;

public class RepositoryGeneratorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void indexesEachBundleOfAFolder() throws Exception {
        File dir = tmp.getRoot();
        // Written first, yet it comes second in the resources, so their order does not follow
        // writing order.
        bundle(dir, "gen.b", "1.0", "Fragment-Host: gen.a;bundle-version=\"[1.0,2.0)\"");
        // This Bundle-SymbolicName header replaces the one bundle() adds and puts the singleton
        // directive on it; the symbolic name still reads gen.a.
        bundle(dir, "gen.a", "1.2.3", "Bundle-SymbolicName: gen.a;singleton:=true", "Bundle-Name: Gen A", "Bundle-Category: one, two",
                "Export-Package: gen.a.api;version=1.1, gen.a.impl",
                "Import-Package: gen.x;version=\"[1.0,2.0)\", gen.y;resolution:=optional",
                "Require-Bundle: gen.z;bundle-version=\"(1.0,2.0]\"", "Update-Strategy: defer");
        // The jar without bundle headers and the file that is not a jar are both passed over.
        jar(dir, "plain.jar", "Main-Class: Foo");
        Files.write(new File(dir, "notes.txt").toPath(), "not a jar".getBytes());

        Repository repository = new RepositoryGenerator().generate(dir, "gen");
        assertEquals("gen", repository.getName());
        Resource[] resources = repository.getResources();
        assertEquals(2, resources.length);

        Resource a = resources[0];
        assertEquals("gen.a", a.getSymbolicName());
        assertEquals("Gen A", a.getPresentationName());
        assertEquals(new Version(1, 2, 3), a.getVersion());
        assertEquals(new File(dir, "gen.a-1.2.3.jar").toURI().toURL(), a.getURL());
        assertEquals("defer", a.getProperties().get("update-strategy"));
        assertArrayEquals(new String[] {"one", "two"}, a.getCategories());
        SimpleResource copy = new SimpleResource(a);
        copy.addCategory("three");
        assertEquals(3, copy.getCategories().length);
        Capability[] caps = a.getCapabilities();
        // One bundle capability plus one per exported package; gen.a.impl has no version and gets
        // 0.0.0.
        assertEquals(3, caps.length);
        assertEquals("bundle", caps[0].getName());
        assertEquals("gen.a", caps[0].getProperties().get("symbolicname"));
        assertEquals("gen.a.api", caps[1].getProperties().get("package"));
        assertEquals(new Version(1, 1, 0), caps[1].getProperties().get("version"));
        assertEquals(Version.emptyVersion, caps[2].getProperties().get("version"));
        Requirement[] reqs = a.getRequirements();
        // (1.0,2.0] excludes its low end, written as a negated <=, and includes its high end;
        // Require-Bundle requirements come before imports.
        assertEquals("(&(symbolicname=gen.z)(!(version<=1.0.0))(version<=2.0.0))", reqs[0].getFilter());
        // [1.0,2.0) is the opposite case: >= the low end and not >= the high end.
        assertEquals("(&(package=gen.x)(version>=1.0.0)(!(version>=2.0.0)))", reqs[1].getFilter());
        // With no version attribute, any version is accepted, written as >= 0.0.0.
        assertEquals("(&(package=gen.y)(version>=0.0.0))", reqs[2].getFilter());
        assertTrue(reqs[2].isOptional() && !reqs[1].isOptional());

        Resource b = resources[1];
        assertEquals("fragment", b.getCapabilities()[0].getName());
        assertEquals("gen.a", b.getCapabilities()[0].getProperties().get("host"));
        Requirement host = b.getRequirements()[0];
        assertTrue(host.isExtend());
        assertEquals("(&(symbolicname=gen.a)(version>=1.0.0)(!(version>=2.0.0)))", host.getFilter());
        // gen.a's version 1.2.3 lies in [1.0,2.0), so the fragment's host requirement accepts its
        // bundle capability.
        assertTrue(host.isSatisfied(caps[0]));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAFileForAFolder() throws Exception {
        new RepositoryGenerator().generate(tmp.newFile("x.jar"), "x");
    }
}
