/*
 * Holds an OBR resource description as lists of capabilities, categories and requirements plus a
 * property map. Id, symbolic name, presentation name, URL and version live in that map under
 * lowercase keys, so their setters and getters are thin wrappers over addProperty and
 * properties.get. The array getters build a fresh array on each call, while getProperties returns
 * the live map. Equality and hashing look only at symbolic name and version, so resources that
 * differ in capabilities or URL still compare equal.
 */
package com.ixroza.obr.simple;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Version;
import org.osgi.service.obr.Capability;
import org.osgi.service.obr.Repository;
import org.osgi.service.obr.Requirement;
import org.osgi.service.obr.Resource;

/**
 * 
 * An implementation of the <tt>Resource</tt> interface. Please note that this
 * is a non-performance implementation. Please create your own if you are
 * interested in greater performance.
 * 
 */
public class SimpleResource implements Resource {

	// capabilities
	private List<Capability> capabilities = new ArrayList<Capability>();

	// categories
	private List<String> categories = new ArrayList<String>();

	// requirements
	private List<Requirement> requirements = new ArrayList<Requirement>();

	// basic properties
	private Map properties = new HashMap();

	// repository
	private Repository repository;

	public SimpleResource() {

	}

	/**
	 * With a null source, the empty defaults remain; a null array from the source also leaves its
	 * list empty.
	 */
	public SimpleResource(Resource res) {
		if (res == null) {
			return;
		}
		if (res.getCapabilities() != null) {
			// The Arrays.asList view is copied into a new ArrayList because that view is
			// fixed-size, and addCapability would fail on it.
			capabilities = new ArrayList<Capability>(Arrays.asList(res.getCapabilities()));
		}
		if (res.getCategories() != null) {
			categories = new ArrayList<String>(Arrays.asList(res.getCategories()));
		}
		if (res.getRequirements() != null) {
			requirements = new ArrayList<Requirement>(Arrays.asList(res.getRequirements()));
		}
		if (res.getProperties() != null) {
			// Entries are copied into this resource's own map, so later addProperty calls do not
			// write into the source map.
			properties.putAll(res.getProperties());
		}
		repository = res.getRepository();
	}

	/**
	 * The caller's list is kept, so later add calls write into that same list.
	 */
	public void setCapabilities(List<Capability> capabilities) {
		this.capabilities = capabilities;
	}

	public void addCapability(Capability cap) {
		capabilities.add(cap);
	}

	public void setCategories(List<String> categories) {
		this.categories = categories;
	}

	public void addCategory(String category) {
		categories.add(category);
	}

	public void setRequirements(List<Requirement> requirements) {
		this.requirements = requirements;
	}

	public void addRequirement(Requirement req) {
		requirements.add(req);
	}

	public void setId(String id) {
		this.addProperty("id", id);
	}

	public void setPresentationName(String presentationName) {
		this.addProperty("presentationname", presentationName);
	}

	public void setSymbolicName(String symbolicName) {
		this.addProperty("symbolicname", symbolicName);
	}

	public void setUrl(URL url) {
		this.addProperty("url", url);
	}

	public void setVersion(Version version) {
		this.addProperty("version", version);
	}

	/**
	 * Every typed getter then reads from the supplied map.
	 */
	public void setProperties(Map properties) {
		this.properties = properties;
	}

	public void addProperty(String name, Object value) {
		properties.put(name, value);
	}

	public void setRepository(Repository repository) {
		this.repository = repository;
	}

	public Capability[] getCapabilities() {
		return capabilities.toArray(new Capability[capabilities
				.size()]);
	}

	public String[] getCategories() {
		return categories
				.toArray(new String[categories.size()]);
	}

	public String getId() {
		// The value is cast, so a non-String stored under "id" through addProperty makes this
		// throw ClassCastException.
		return (String) properties.get("id");
	}

	public String getPresentationName() {
		return (String) properties.get("presentationname");
	}

	public Map getProperties() {
		return properties;
	}

	public Repository getRepository() {
		return repository;
	}

	public Requirement[] getRequirements() {
		return requirements
				.toArray(new Requirement[requirements.size()]);
	}

	public String getSymbolicName() {
		return (String) properties.get("symbolicname");
	}

	public URL getURL() {
		return (URL) properties.get("url");
	}

	public Version getVersion() {
		return (Version) properties.get("version");
	}

	/**
	 * Absent parts contribute nothing, so a resource with neither name nor version hashes to 0;
	 * equal resources share name and version and so share a hash.
	 */
	public int hashCode() {
		int result = 0;
		if (getSymbolicName() != null) {
			result ^= getSymbolicName().hashCode();
		}
		if (getVersion() != null) {
			result ^= getVersion().hashCode();
		}
		return result;
	}

	public boolean equals(Object obj) {
		if (obj instanceof Resource) {
			Resource other = (Resource) obj;
			// Both sides may have a null symbolic name and still be equal; versions go through
			// compareVersions, where two nulls also match.
			return (other.getSymbolicName() == null ? getSymbolicName() == null
					: other.getSymbolicName().equals(getSymbolicName()))
					&& compareVersions(other.getVersion(), getVersion());
		} else {
			return false;
		}
	}

	private boolean compareVersions(Version v1, Version v2) {
		if (v1 == null && v2 == null) {
			return true;
		} else {
			return (v1 != null && v2 != null && v1.equals(v2));
		}
	}

	public String toString() {
		// Gives, for example, "org.example.a/1.0.0", or "null/null" when neither is set.
		return getSymbolicName() + "/" + getVersion();
	}

}
