/*
 * Keeps resources and their started state in two hash sets in memory. install adds to the resource
 * set, start and stop change membership in the started set, and remove stops a started resource
 * before dropping it. The class never assigns name, URL, last-modified or dirty, so they stay
 * null, null, 0 and false.
 */
package com.ixroza.obr.simple;

import com.ixroza.obr.ManageableRepository;

import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.osgi.service.obr.Resource;

public class InMemoryRepository implements ManageableRepository {

	private String name;
	private long lastModified;
	private Set<Resource> resources = new HashSet<Resource>();
	/**
	 * started is not kept within resources: start accepts any resource, installed or not.
	 */
	private Set<Resource> started = new HashSet<Resource>();
	private URL url;
	private boolean dirty = false;


	@Override
	public long getLastModified() {
		return this.lastModified;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public Resource[] getResources() {
		return this.resources.toArray(new Resource[this.resources.size()]);
	}

	@Override
	public URL getURL() {
		return this.url;
	}

	@Override
	public boolean isDirty() {

		return this.dirty;
	}
	
	@Override
	public void refresh() throws Exception {
		// empty, nothing to do
	}

	@Override
	public void stop(Resource resource) throws Exception {
		
		this.started.remove(resource);
	}

	@Override
	public void start(Resource resource) throws Exception {
		
		this.started.add(resource);
	}

	@Override
	public boolean isStopped(Resource resource) throws Exception {
		
		// A resource that was never started, including one that was never installed, counts as
		// stopped.
		return !(this.started.contains(resource));
	}

	@Override
	public boolean isStarted(Resource resource) throws Exception {
		
		return this.started.contains(resource);
	}

	@Override
	public boolean contains(Resource resource) throws Exception {
		
		for (Resource candidate : this.resources) {
			// Scans with equals instead of using the hash lookup.
			if (candidate.equals(resource))
				return true;
		}
		return false;
	}

	@Override
	public Resource install(Resource resource, InputStream istrm) throws Exception {
		
		// Installing an equal resource again keeps the first stored instance but still returns the
		// argument.
		this.resources.add(resource);
		
		return resource;
	}

	@Override
	public Resource update(Resource resource, InputStream istrm) throws Exception {
		
		return install(resource, istrm);
	}

	@Override
	public Resource remove(Resource resource) throws Exception {
		
		if (isStarted(resource))
			stop(resource);

		// Returns null when the resource was not stored, for example on a second remove.
		return this.resources.remove(resource) ? resource : null;
	}
}
