/*
 * Presents each ConfigurationAdmin configuration as an OBR resource and maps resource operations
 * back onto configurations. getResources builds one resource per configuration, with a "config"
 * capability that holds its properties. install, update and remove read such a capability back
 * into a dictionary and then write or delete the configuration by its service.pid. Start, stop,
 * refresh and dirty tracking do nothing, and last-modified is always 0.
 */
package com.ixroza.obr.simple;

import com.ixroza.obr.ManageableRepository;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.Version;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.obr.Capability;
import org.osgi.service.obr.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigAdminRepository implements ManageableRepository {
	
	private static final Logger log = LoggerFactory.getLogger(ConfigAdminRepository.class);
	
	/**
	 * Capability name that marks a resource as a configuration; getCapability matches it without
	 * regard to case.
	 */
	public static final String CONFIG_CAPABILITY = "config";
	
	private ConfigurationAdmin configAdmin;
	
	public ConfigAdminRepository(ConfigurationAdmin configAdmin) {
		this.configAdmin = configAdmin;
	}
	

	@Override
	public Resource[] getResources() {
		Set<Resource> result = new HashSet<Resource>();
		
		try {
			// The wildcard filter matches every configuration that has a service.pid;
			// listConfigurations returns null rather than an empty array when nothing matches,
			// hence the check.
			Configuration[] configs = configAdmin.listConfigurations("(service.pid=*)");
			if (configs != null) {
				// Every configuration resource gets the same version 0.0.0.
				Version version = new Version(0, 0, 0);
				
				for (Configuration config : configs) {
					result.add(getConfigResource(config, version));
				}
			}
		} catch (IOException e) {
			// Failures are logged and whatever was collected is still returned, so a failed
			// listing yields an empty array.
			log.error(e.getLocalizedMessage(), e);
		} catch (InvalidSyntaxException e) {
			log.error(e.getLocalizedMessage(), e);
		}
		return result.toArray(new Resource[result.size()]);
	}

	
	protected Resource getConfigResource(Configuration config, Version version) {
		SimpleResource resource = new SimpleResource();
		
		// A factory pid "f" with pid "p" gives the id "f/p"; a configuration without a factory pid
		// uses its pid alone.
		resource.setId((null == config.getFactoryPid() ? config.getPid() : config.getFactoryPid() + "/" + config.getPid()));
		resource.setVersion(version);
		resource.setSymbolicName(config.getPid());
		
		SimpleCapability capability = new SimpleCapability();
		capability.setName(CONFIG_CAPABILITY);
		// Copies every configuration property into the capability, so install can later rebuild
		// the same dictionary from it.
		for (Enumeration keys = config.getProperties().keys(); keys.hasMoreElements() ; ) {
			String key = (String)keys.nextElement();
			capability.addProperty(key, config.getProperties().get(key));
		}
		resource.addProperty("update-strategy", "standard");
		resource.addCapability(capability);
		
		return resource;
	}
	
	/**
	 * install and remove rely on service.pid being among the properties copied into the
	 * capability.
	 */
	protected String getPid(Dictionary config) {
		return (String)config.get("service.pid");
	}
	
	protected String getFactoryPid(Dictionary config) {
		return (String)config.get("service.factoryPid");
	}


	@Override
	public long getLastModified() {
		return 0;
	}


	@Override
	public String getName() {
		return "ConfigAdmin Repository";
	}


	@Override
	public URL getURL() {
		return null;
	}


	@Override
	public boolean isDirty() {
		return false;
	}


	@Override
	public void refresh() throws Exception {
		//nothing to do
	}


	@Override
	public void stop(Resource resource) throws Exception {
		//nothing to do
	}


	@Override
	public void start(Resource resource) throws Exception {
		//nothing to do
	}


	@Override
	public boolean isStopped(Resource resource) throws Exception {
		
		return false;
	}


	@Override
	public boolean isStarted(Resource resource) throws Exception {
		
		return false;
	}


	@Override
	public boolean contains(Resource resource) throws Exception {
		Capability capability = getCapability(resource, CONFIG_CAPABILITY);
		if (null != capability) {
			Dictionary props = getDictionary(capability);
			// A config capability without a service.pid is reported as not contained.
			if (props.get("service.pid") != null) {
				// The pid is escaped before it goes into the LDAP filter, so "a*b" becomes "a\*b"
				// and matches literally instead of as a wildcard.
				Configuration[] configs = configAdmin.listConfigurations("(service.pid=" + escapeFilterValue(props.get("service.pid")) + ")");
				return configs != null && configs.length > 0;
			}
		}
		return false;
	}


	@Override
	public Resource install(Resource resource, InputStream istrm) throws Exception {
		Dictionary dict = getDictionary(resource);
		if (null != dict) {
			// getConfiguration returns the configuration for the pid, creating it if needed, and
			// update replaces its properties with the whole dictionary.
			Configuration config = configAdmin.getConfiguration(getPid(dict));
			config.update(dict);
			
			return resource;
		}

		// A resource without a config capability, or with null properties, yields null, which lets
		// CompositeRepository.install move on to its next member.
		return null;
	}


	@Override
	public Resource update(Resource resource, InputStream istrm)
			throws Exception {
	
		// install already overwrites an existing configuration, so update is the same operation.
		return install(resource, istrm);
	}


	@Override
	public Resource remove(Resource resource) throws Exception {
		Dictionary dict = getDictionary(resource);
		if (null != dict) {
			// Deletes every configuration whose service.pid matches; the resource is returned even
			// when none existed.
			Configuration[] configs = configAdmin.listConfigurations("(service.pid=" + escapeFilterValue(getPid(dict)) + ")");
			if (null != configs) {
				for (Configuration config : configs)
					config.delete();
			}
			
			return resource;
		}

		return null;
	}
	
	// escapes the characters that have a special meaning in an LDAP filter value
	private static String escapeFilterValue(Object value) {
		// String.valueOf turns null into "null", so a missing value still produces a filter.
		String text = String.valueOf(value);
		StringBuilder escaped = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			// Backslash, asterisk and parentheses are special in LDAP filter values, so "x(1)"
			// becomes "x\(1\)".
			if (c == '\\' || c == '*' || c == '(' || c == ')')
				escaped.append('\\');
			escaped.append(c);
		}
		return escaped.toString();
	}
	
	protected Capability getCapability(Resource resource, String capability) {
		
		// Returns the first capability whose name matches, ignoring case, or null when none does.
		for (Capability cap : resource.getCapabilities()) {
			if (cap.getName().equalsIgnoreCase(capability))
				return cap;
		}
		
		return null;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Dictionary getDictionary(Resource resource) {
		
		return getDictionary(getCapability(resource, CONFIG_CAPABILITY));
	}
	
	protected Dictionary getDictionary(Capability cap) {
		
		if (null != cap) {
			// Copied into a Hashtable because Configuration.update takes a Dictionary; a null key
			// or value in the map makes put throw NullPointerException.
			Map props = cap.getProperties();
			
			if (null != props) {
				Dictionary config = new Hashtable();
				for (String key : (Set<String>)props.keySet()) {
					config.put(key, props.get(key));
				}
				
				return config;
			}
		}
		
		// A null capability or a null property map both give null.
		return null;
	}
}
