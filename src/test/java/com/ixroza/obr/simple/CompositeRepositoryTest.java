/*
 * Tests a composite repository that merges the resources of its member repositories and passes
 * manage calls (install, start, stop, update, remove) on to a member that can handle them, here
 * the in-memory one. A second test covers the delegating wrapper. Around a repository that cannot
 * manage resources, it quietly returns null or false, or in strict mode throws
 * UnsupportedOperationException. Around a manageable repository, it passes the call through.
 */
package com.ixroza.obr.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.osgi.framework.Version;
import org.osgi.service.obr.Resource;

public class CompositeRepositoryTest {

    /**
     * Only a symbolic name and the empty version are set, which is enough for the identity and
     * containment checks below.
     */
    private static SimpleResource resource(String name) {
        SimpleResource resource = new SimpleResource();
        resource.setSymbolicName(name);
        resource.setVersion(Version.emptyVersion);
        return resource;
    }

    @Test
    public void combinesRepositoriesAndPassesManageableCallsOn() throws Exception {
        SimpleRepository plain = new SimpleRepository();
        Resource listed = resource("listed");
        plain.addResource(listed);
        InMemoryRepository memory = new InMemoryRepository();
        // The empty repository is the first member, yet the assertions show the install landing in
        // the in-memory member, while the plain member only contributes its listed resource to
        // getResources.
        CompositeRepository composite = new CompositeRepository("all", new EmptyRepository(), memory, plain);

        Resource added = resource("added");
        assertEquals(added, composite.install(added, null));
        assertEquals(new HashSet<Resource>(Arrays.asList(listed, added)),
                new HashSet<Resource>(Arrays.asList(composite.getResources())));
        assertTrue(composite.contains(added) && memory.contains(added));
        // contains is false here even though getResources returned this resource, because it is
        // only listed by the plain member and is not held by a manageable one.
        assertFalse(composite.contains(listed));
        composite.start(added);
        assertTrue(memory.isStarted(added) && composite.isStarted(added));
        composite.stop(added);
        assertTrue(composite.isStopped(added));
        // Started again so the later check can confirm that remove also drops the started state in
        // the in-memory member.
        composite.start(added);
        assertEquals(added, composite.update(added, null));
        assertEquals(added, composite.remove(added));
        assertFalse(memory.contains(added) || memory.isStarted(added));
        // A second remove of a resource that is already gone gives null rather than throwing.
        assertNull(composite.remove(added));
    }

    @Test
    public void delegatingRepositoryRefusesOrIgnoresWhatItCannotManage() throws Exception {
        SimpleRepository plain = new SimpleRepository();
        assertNull(new DelegatingRepository(plain).install(resource("x"), null));
        assertFalse(new DelegatingRepository(plain).contains(resource("x")));
        try {
            // The true flag switches the wrapper from quietly returning null to throwing
            // UnsupportedOperationException when the wrapped repository cannot install.
            new DelegatingRepository(plain, true).install(resource("x"), null);
            throw new AssertionError("install passed");
        } catch (UnsupportedOperationException expected) {
        }
        InMemoryRepository memory = new InMemoryRepository();
        new DelegatingRepository(memory, true).install(resource("y"), null);
        // A freshly built resource with the same name and version counts as contained, so
        // containment does not depend on passing the same object that was installed.
        assertTrue(memory.contains(resource("y")));
    }
}
