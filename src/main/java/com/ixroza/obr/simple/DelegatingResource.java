/*
 * Wraps another Resource and forwards every Resource method, plus equals and hashCode, to it, so a
 * subclass can override single methods while still hashing like the wrapped resource. The
 * constructor is protected, so instances come only from subclasses or this package.
 */
package com.ixroza.obr.simple;

import java.net.URL;
import java.util.Map;

import org.osgi.framework.Version;
import org.osgi.service.obr.Capability;
import org.osgi.service.obr.Repository;
import org.osgi.service.obr.Requirement;
import org.osgi.service.obr.Resource;

public class DelegatingResource implements Resource {

	private Resource delegate;

	protected DelegatingResource(Resource delegate) {
		this.delegate = delegate;
	}

	/**
	 * Gives callers the wrapped resource, past any overrides.
	 */
	public Resource getDelegate() {
		return delegate;
	}

	@Override
	public Capability[] getCapabilities() {
		return this.delegate.getCapabilities();
	}

	@Override
	public String[] getCategories() {
		return this.delegate.getCategories();
	}

	@Override
	public String getId() {
		return this.delegate.getId();
	}

	@Override
	public String getPresentationName() {
		return this.delegate.getPresentationName();
	}

	@Override
	public Map getProperties() {
		return this.delegate.getProperties();
	}

	@Override
	public Repository getRepository() {
		return this.delegate.getRepository();
	}

	@Override
	public Requirement[] getRequirements() {
		return this.delegate.getRequirements();
	}

	@Override
	public String getSymbolicName() {
		return this.delegate.getSymbolicName();
	}

	@Override
	public URL getURL() {
		return this.delegate.getURL();
	}

	@Override
	public Version getVersion() {
		return this.delegate.getVersion();
	}

	@Override
	public boolean equals(Object other) {
		// wrapper.equals(delegate) is true because the delegate is compared with itself, so a set
		// holding the delegate also reports the wrapper as contained.
		return this.delegate.equals(other);
	}

	@Override
	public int hashCode() {
		return this.delegate.hashCode();
	}
}
