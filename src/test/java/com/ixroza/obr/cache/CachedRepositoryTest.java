/*
 * Builds a three-bundle repository with RepositoryGenerator and checks that CachedRepository,
 * given one requirement, returns exactly the resources whose capabilities satisfy it.
 */
package com.ixroza.obr.cache;

import static com.ixroza.obr.Bundles.bundle;
import static org.junit.Assert.assertEquals;

import com.ixroza.obr.generate.RepositoryGenerator;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.service.obr.Requirement;
import org.osgi.service.obr.Resource;

public class CachedRepositoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void findsTheResourcesThatSatisfyARequirement() throws Exception {
        File dir = tmp.getRoot();
        bundle(dir, "c.a", "1.0", "Export-Package: c.api;version=1.0");
        bundle(dir, "c.b", "1.0", "Export-Package: c.api;version=1.10");
        // Version 1.9 means 1.9 or higher, so the export at 1.0 fails and the export at 1.10
        // matches, because versions compare number by number, not as text.
        bundle(dir, "c.c", "1.0", "Import-Package: c.api;version=1.9, c.none", "Require-Bundle: c.a");
        CachedRepository cached = new CachedRepository(new RepositoryGenerator().generate(dir, "cached"));
        // Index 2 is c.c, and its requirements come as the required bundle, then each import in
        // header order: c.a, c.api, c.none.
        Requirement[] reqs = cached.getResources()[2].getRequirements();

        Resource[] bundles = cached.getResources(reqs[0]);
        assertEquals(1, bundles.length);
        assertEquals("c.a", bundles[0].getSymbolicName());
        Resource[] packages = cached.getResources(reqs[1]);
        assertEquals(1, packages.length);
        assertEquals("c.b", packages[0].getSymbolicName());
        assertEquals(0, cached.getResources(reqs[2]).length);
    }
}
