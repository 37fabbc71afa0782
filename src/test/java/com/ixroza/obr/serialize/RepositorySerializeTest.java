/*
 * Round-trips a generated repository through RepositoryWriter to XML and back through
 * RepositoryReader. It checks that names, versions, URLs, properties, categories, capabilities and
 * requirement filters survive, including values with ampersands and an int-array property. The
 * second test chains three indexes by referrals and checks how many hops RepositoryReader follows.
 */
package com.ixroza.obr.serialize;

import static com.ixroza.obr.Bundles.bundle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixroza.obr.generate.RepositoryGenerator;
import com.ixroza.obr.simple.SimpleCapability;
import com.ixroza.obr.simple.SimpleRepository;
import com.ixroza.obr.simple.SimpleResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Version;
import org.osgi.service.obr.Capability;
import org.osgi.service.obr.Repository;
import org.osgi.service.obr.Resource;

public class RepositorySerializeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writtenIndexReadsBack() throws Exception {
        File dir = tmp.getRoot();
        // The ampersands in these values must come back unchanged after XML escaping.
        bundle(dir, "ser.a", "2.0", "Bundle-Name: Leaves & Roots", "Bundle-Category: util", "Bundle-Description: fish&chips",
                "Export-Package: ser.api;version=1.5", "Import-Package: ser.x;version=\"[1,2)\";resolution:=optional");
        Repository written = new RepositoryGenerator().generate(dir, "ser & co");
        ((SimpleResource) written.getResources()[0]).setUrl(new URL("http://127.0.0.1/get?name=ser.a&version=2.0"));
        ((SimpleCapability) written.getResources()[0].getCapabilities()[1]).addProperty("ports", new int[] {80, 443});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new RepositoryWriter().writeRepository(written, out);

        URL url = new URL("http://127.0.0.1/obr/index.xml");
        Repository read = new RepositoryReader().readRepository(url, new ByteArrayInputStream(out.toByteArray()));
        assertEquals("ser & co", read.getName());
        assertEquals(written.getLastModified(), read.getLastModified());
        Resource original = written.getResources()[0];
        Resource resource = read.getResources()[0];
        // The id is the symbolic name, a slash and the normalised version, so 2.0 shows as 2.0.0.
        assertEquals("ser.a/2.0.0", resource.getId());
        assertEquals("Leaves & Roots", resource.getPresentationName());
        assertEquals(original.getVersion(), resource.getVersion());
        // The query string's & survives the round trip as well.
        assertEquals(original.getURL(), resource.getURL());
        assertEquals("fish&chips", resource.getProperties().get("description"));
        assertArrayEquals(new String[] {"util"}, resource.getCategories());
        // Index 1 is the package export; index 0 is the bundle capability.
        Capability export = resource.getCapabilities()[1];
        assertEquals("ser.api", export.getProperties().get("package"));
        assertEquals(new Version(1, 5, 0), export.getProperties().get("version"));
        // The int array comes back as a set of strings, so 80 and 443 are compared as "80" and
        // "443".
        assertEquals(names("80", "443"), export.getProperties().get("ports"));
        assertEquals(original.getRequirements()[0].getFilter(), resource.getRequirements()[0].getFilter());
        assertTrue(resource.getRequirements()[0].isOptional());
        // Each read resource points back to the repository that was read, not to the written one.
        assertEquals(read, resource.getRepository());
    }

    @Test
    public void referralsAreFollowedUpToTheHopLimit() throws Exception {
        // top has no resource and refers to mid; mid holds mid and refers to leaf; leaf holds
        // leaf.
        write("top.xml", null, "mid.xml");
        write("mid.xml", "mid", "leaf.xml");
        write("leaf.xml", "leaf", null);
        URL top = new File(tmp.getRoot(), "top.xml").toURI().toURL();
        // One hop reaches mid only, two hops reach leaf as well, and zero hops keep just top,
        // which has no resources.
        assertEquals(names("mid"), names(new RepositoryReader(1).readRepository(top)));
        assertEquals(names("mid", "leaf"), names(new RepositoryReader(2).readRepository(top)));
        assertEquals(names(), names(new RepositoryReader(0).readRepository(top)));
    }

    /**
     * Writes a repository named after its file, with at most one resource and one referral;
     * referrals are bare file names, so the reader must resolve them against the referring index's
     * URL.
     */
    private void write(String file, String resource, String referral) throws Exception {
        SimpleRepository repository = new SimpleRepository();
        repository.setName(file);
        if (resource != null) {
            SimpleResource res = new SimpleResource();
            res.setSymbolicName(resource);
            res.setVersion(Version.emptyVersion);
            repository.addResource(res);
        }
        if (referral != null) {
            // Adds through the returned list, which the test needs to be the repository's own
            // list.
            repository.getReferrals().add(referral);
        }
        try (OutputStream out = new FileOutputStream(new File(tmp.getRoot(), file))) {
            new RepositoryWriter().writeRepository(repository, out);
        }
    }

    /**
     * Sets, so the checks ignore resource order.
     */
    private static Set<String> names(String... names) {
        return new HashSet<String>(java.util.Arrays.asList(names));
    }

    private static Set<String> names(Repository repository) {
        Set<String> result = new HashSet<String>();
        for (Resource resource : repository.getResources()) {
            result.add(resource.getSymbolicName());
        }
        return result;
    }
}
