/*
 * In-memory Repository that is filled through setters and addResource, then read through the
 * Repository getters; nothing is checked, so fields stay null or zero until set.
 */
package com.ixroza.obr.simple;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.osgi.service.obr.Repository;
import org.osgi.service.obr.Resource;

/**
 * 
 * An implementation of the <tt>Repository</tt> interface that keeps its
 * resources in memory.
 * 
 */
public class SimpleRepository implements Repository {

	private String name;
	private long lastModified;
	private URL url;
	private List<Resource> resources = new ArrayList<Resource>();
	// URLs of the repositories this one refers to
	private List<String> referrals = new ArrayList<String>();

	public void setName(String name) {
		this.name = name;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	public void addResource(Resource resource) {
		resources.add(resource);
	}

	/**
	 * Returns the live list, so callers record referral URLs by changing it directly; nothing in
	 * this class reads it.
	 */
	public List<String> getReferrals() {
		return referrals;
	}

	public String getName() {
		return name;
	}

	public long getLastModified() {
		return lastModified;
	}

	public URL getURL() {
		return url;
	}

	/**
	 * Gives a new array on each call, in the order resources were added; duplicates are kept
	 * because addResource does not check for them.
	 */
	public Resource[] getResources() {
		return resources.toArray(new Resource[resources.size()]);
	}
}
