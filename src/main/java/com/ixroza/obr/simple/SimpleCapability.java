package com.ixroza.obr.simple;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.obr.Capability;

/**
 * 
 * An implementation of the <tt>Capability</tt> interface. Please note that this
 * is a non-performance implementation. Please create your own if you are
 * interested in greater performance.
 * 
 */
public class SimpleCapability implements Capability {
	
	private String name;
	private Map properties = new HashMap();

	public SimpleCapability() {
	}

	public SimpleCapability(String name) {
		this.name = name;
	}

	public void addProperty(String name, Object value) {
		properties.put(name, value);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProperties(Map properties) {
		this.properties = properties;
	}

	public String getName() {
		return name;
	}

	public Map getProperties() {
		return properties;
	}

	public String toString() {
		return getName() + ":" + properties.get(name);
	}

}
