/*
 * Checks a repository backed by Configuration Admin, where each configuration is a resource.
 * Installing a resource whose config capability carries a service.pid writes the capability's
 * other properties into that configuration. The listing then shows it with the pid as symbolic
 * name and id, update overwrites the values, and remove makes it disappear from both contains and
 * the listing.
 */
package com.ixroza.obr.simple;

import static com.ixroza.obr.Bundles.configAdmin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.obr.Resource;

public class ConfigAdminRepositoryTest {

    /**
     * The service.pid property picks the configuration to write, and greeting is the value read
     * back after each step to see which write took effect.
     */
    private static SimpleResource config(String pid, String value) {
        SimpleCapability capability = new SimpleCapability(ConfigAdminRepository.CONFIG_CAPABILITY);
        capability.addProperty("service.pid", pid);
        capability.addProperty("greeting", value);
        SimpleResource resource = new SimpleResource();
        resource.addCapability(capability);
        return resource;
    }

    /**
     * Linear scan of the listing by symbolic name; it returns null when no configuration with that
     * pid is present, which the final assertion relies on.
     */
    private static Resource listed(ConfigAdminRepository repository, String pid) {
        for (Resource resource : repository.getResources()) {
            if (pid.equals(resource.getSymbolicName())) {
                return resource;
            }
        }
        return null;
    }

    @Test
    public void configurationsAreResources() throws Exception {
        ConfigurationAdmin admin = configAdmin();
        ConfigAdminRepository repository = new ConfigAdminRepository(admin);
        assertFalse(repository.contains(config("cfg.test", "hello")));

        repository.install(config("cfg.test", "hello"), null);
        // Read straight from the admin service, which proves install wrote the real configuration
        // and did not only change the repository's own view.
        assertEquals("hello", admin.getConfiguration("cfg.test").getProperties().get("greeting"));
        Resource resource = listed(repository, "cfg.test");
        assertEquals("cfg.test", resource.getId());
        assertEquals("hello", resource.getCapabilities()[0].getProperties().get("greeting"));
        assertTrue(repository.contains(resource));

        // Update is given a new description with the same pid, so it finds the existing
        // configuration by pid and replaces greeting with bye.
        repository.update(config("cfg.test", "bye"), null);
        assertEquals("bye", listed(repository, "cfg.test").getCapabilities()[0].getProperties().get("greeting"));

        // Remove receives the listed resource taken from getResources, not a freshly built
        // description.
        repository.remove(resource);
        assertFalse(repository.contains(resource));
        assertEquals(null, listed(repository, "cfg.test"));
    }
}
