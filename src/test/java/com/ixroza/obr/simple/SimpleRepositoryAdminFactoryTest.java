/*
 * Tests the repository admin made by the factory. It reads remote repositories from index URLs,
 * lists, filters and removes them, and gives out resolvers. Those resolvers pull in required
 * resources, report optional and unsatisfied ones, and deploy through a manageable local
 * repository. One Listener serves as both the event listener and the deploy veto listener. Its
 * event list records resolve progress, and its install and update flags let a test refuse installs
 * or updates.
 */
package com.ixroza.obr.simple;

import static com.ixroza.obr.Bundles.bundle;
import static com.ixroza.obr.Bundles.context;
import static com.ixroza.obr.Bundles.index;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixroza.obr.OBRDeployVetoListener;
import com.ixroza.obr.OBREventListener;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.obr.Repository;
import org.osgi.service.obr.RepositoryAdmin;
import org.osgi.service.obr.Resolver;
import org.osgi.service.obr.Resource;

public class SimpleRepositoryAdminFactoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Passed to each admin built in a test, so its flags and recorded events are seen by every
     * resolver of that admin.
     */
    private final Listener listener = new Listener();

    private RepositoryAdmin admin(Repository local) throws Exception {
        SimpleRepositoryAdminFactory factory = new SimpleRepositoryAdminFactory();
        factory.setBundleContext(context());
        factory.setListeners(Arrays.asList(listener));
        // No extra repositories are added at creation, so at first the admin holds only the given
        // local repository.
        return factory.createRepositoryAdmin(local, new Repository[0]);
    }

    /**
     * Bundles come in triples of name, version and header text, with several headers joined by |.
     * For example, "adm.a", "1.0", "Bundle-Name: A" makes one jar with one extra header; the
     * folder is then indexed and the index URL returned.
     */
    private URL folder(String name, String... bundles) throws Exception {
        File dir = tmp.newFolder(name);
        for (int i = 0; i < bundles.length; i += 3) {
            bundle(dir, bundles[i], bundles[i + 1], bundles[i + 2].split("\\|"));
        }
        return index(dir);
    }

    /**
     * Looks through the framework's installed bundles by symbolic name and returns null when none
     * matches, which the deploy tests use to prove a bundle was never installed.
     */
    private Bundle installed(String name) throws Exception {
        for (Bundle bundle : context().getBundles()) {
            if (name.equals(bundle.getSymbolicName())) {
                return bundle;
            }
        }
        return null;
    }

    @Test
    public void addsListsDiscoversAndRemovesRepositories() throws Exception {
        RepositoryAdmin admin = admin(new EmptyRepository());
        URL url = folder("adm", "adm.a", "1.0", "Bundle-Name: A", "adm.b", "2.0", "Bundle-Name: B");
        assertEquals(url, admin.addRepository(url).getURL());
        // Adding the same URL a second time does not add a second repository.
        admin.addRepository(url);
        assertEquals(1, admin.listRepositories().length);
        // The wildcard matches both bundles, and version>=1.5 drops adm.a 1.0, leaving adm.b 2.0
        // as the only hit.
        Resource[] found = admin.discoverResources("(&(symbolicname=adm.*)(version>=1.5))");
        assertEquals(1, found.length);
        assertEquals("adm.b", found[0].getSymbolicName());
        // Lookup by id needs the full three-part version; an id that no repository holds returns
        // null.
        assertEquals("adm.a", admin.getResource("adm.a/1.0.0").getSymbolicName());
        assertNull(admin.getResource("adm.c/1.0.0"));
        // The first remove reports true and the second false, because the repository is already
        // gone; afterwards no resource is discoverable at all.
        assertTrue(admin.removeRepository(url));
        assertFalse(admin.removeRepository(url));
        assertEquals(0, admin.discoverResources("(symbolicname=*)").length);
        try {
            // A URL to a file that does not exist makes addRepository throw rather than add an
            // empty repository.
            admin.addRepository(new File(tmp.getRoot(), "missing.xml").toURI().toURL());
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void resolvesAndDeploysWhatIsRequired() throws Exception {
        BundleContext ctx = context();
        RepositoryAdmin admin = admin(new ManageableLocalRepository(ctx));
        // dep.app imports dep.lib and org.osgi.framework and optionally requires dep.opt. dep.lib
        // exists in two versions, and dep.broken imports a package that nothing exports.
        admin.addRepository(folder("dep",
                "dep.app", "1.0", "Import-Package: dep.lib, org.osgi.framework|Require-Bundle: dep.opt;resolution:=optional",
                "dep.lib", "1.0", "Export-Package: dep.lib",
                "dep.lib", "1.1", "Export-Package: dep.lib",
                "dep.opt", "1.0", "Bundle-Name: optional|Bundle-SymbolicName: dep.opt;singleton:=true",
                "dep.broken", "1.0", "Import-Package: dep.nowhere"));
        Resource app = admin.getResource("dep.app/1.0.0");

        Resolver broken = admin.resolver();
        broken.add(admin.getResource("dep.broken/1.0.0"));
        assertFalse(broken.resolve());
        // An import with no version gets the lower bound 0.0.0 in its filter.
        assertEquals("(&(package=dep.nowhere)(version>=0.0.0))", broken.getUnsatisfiedRequirements()[0].getFilter());
        // resolveStarted clears the list, so only this resolve's events are compared: start, the
        // resource being tried, its failure, then completion.
        assertEquals(Arrays.asList("started", "resolving dep.broken", "failed dep.broken", "complete"), listener.events);
        try {
            // Deploying after a failed resolve throws IllegalStateException instead of installing
            // anything.
            broken.deploy(true);
            fail();
        } catch (IllegalStateException expected) {
        }

        Resolver resolver = admin.resolver();
        resolver.add(app);
        assertTrue(resolver.resolve());
        Resource lib = admin.getResource("dep.lib/1.1.0");
        // Only dep.lib is required: the newer 1.1.0 wins over 1.0.0, and the org.osgi.framework
        // import is met without adding any resource.
        assertArrayEquals(new Resource[] {lib}, resolver.getRequiredResources());
        // The app's requirement at index 1 is recorded as the reason lib was picked, and asking
        // which resources meet that requirement gives lib alone.
        assertEquals(app.getRequirements()[1], resolver.getReason(lib)[0]);
        assertArrayEquals(new Resource[] {lib}, resolver.getResources(app.getRequirements()[1]));
        // The optional requirement yields dep.opt as an optional resource, not a required one.
        assertEquals("dep.opt", resolver.getOptionalResources()[0].getSymbolicName());
        assertTrue(listener.events.contains("resolved dep.lib"));

        // Deploying with true leaves both the app and its required library active, while the
        // optional dep.opt is not installed.
        resolver.deploy(true);
        assertEquals(Bundle.ACTIVE, installed("dep.app").getState());
        assertEquals("1.1.0", installed("dep.lib").getVersion().toString());
        assertEquals(Bundle.ACTIVE, installed("dep.lib").getState());
        assertNull(installed("dep.opt"));
    }

    @Test
    public void vetoesAndUpdateStrategiesDecide() throws Exception {
        RepositoryAdmin admin = admin(new ManageableLocalRepository(context()));
        admin.addRepository(folder("old", "upd.defer", "1.0", "Bundle-Name: d", "upd.immediate", "1.0", "Bundle-Name: i",
                "upd.standard", "1.0", "Bundle-Name: s", "upd.vetoed", "1.0", "Bundle-Name: v"));
        // With installs vetoed, deploy runs but the vetoed bundle never reaches the framework.
        listener.install = false;
        deploy(admin, "upd.vetoed/1.0.0");
        assertNull(installed("upd.vetoed"));
        listener.install = true;
        deploy(admin, "upd.defer/1.0.0", "upd.immediate/1.0.0", "upd.standard/1.0.0");

        admin.addRepository(folder("new", "upd.defer", "2.0", "Update-Strategy: defer",
                "upd.immediate", "2.0", "Update-Strategy: immediate", "upd.standard", "2.0", "Update-Strategy: standard"));
        // With updates vetoed, only the immediate strategy still moves to 2.0.0; defer and
        // standard stay at 1.0.0.
        listener.update = false;
        deploy(admin, "upd.defer/2.0.0", "upd.immediate/2.0.0", "upd.standard/2.0.0");
        assertEquals("1.0.0", installed("upd.defer").getVersion().toString());
        assertEquals("2.0.0", installed("upd.immediate").getVersion().toString());
        assertEquals("1.0.0", installed("upd.standard").getVersion().toString());
        // With updates allowed, standard now moves to 2.0.0 while defer still stays at 1.0.0.
        listener.update = true;
        deploy(admin, "upd.defer/2.0.0", "upd.standard/2.0.0");
        assertEquals("1.0.0", installed("upd.defer").getVersion().toString());
        assertEquals("2.0.0", installed("upd.standard").getVersion().toString());
    }

    /**
     * A plain LocalRepository cannot install bundles, so deploying through it is expected to throw
     * UnsupportedOperationException.
     */
    @Test(expected = UnsupportedOperationException.class)
    public void deployNeedsAManageableLocalRepository() throws Exception {
        RepositoryAdmin admin = admin(new LocalRepository(context()));
        admin.addRepository(folder("plain", "plain.a", "1.0", "Bundle-Name: a"));
        deploy(admin, "plain.a/1.0.0");
    }

    /**
     * Adds each resource by id and deploys with false, unlike the resolve test, which deploys with
     * true.
     */
    private static void deploy(RepositoryAdmin admin, String... ids) {
        Resolver resolver = admin.resolver();
        for (String id : ids) {
            resolver.add(admin.getResource(id));
        }
        resolver.deploy(false);
    }

    /**
     * Records resolve events as short strings and answers every install or update veto query with
     * the current flag, whatever the resource or repository.
     */
    private static class Listener implements OBREventListener, OBRDeployVetoListener {
        List<String> events = new ArrayList<String>();
        boolean install = true;
        boolean update = true;

        public void resolveStarted(Resolver resolver) {
            // Clearing here makes each resolve start a fresh event list, so assertions never see
            // events from an earlier resolve.
            events.clear();
            events.add("started");
        }

        public void resolving(Resource resource, Resolver resolver) {
            events.add("resolving " + resource.getSymbolicName());
        }

        public void resolved(Resource resource, Resolver resolver) {
            events.add("resolved " + resource.getSymbolicName());
        }

        public void resolveFailed(Resource resource, Resolver resolver) {
            events.add("failed " + resource.getSymbolicName());
        }

        public void resolveComplete(Resolver resolver) {
            events.add("complete");
        }

        public boolean install(Resource resource, Repository repo) {
            return install;
        }

        public boolean update(Resource current, Resource resource, Repository repo) {
            return update;
        }
    }
}
