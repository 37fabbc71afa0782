/*
 * Exposes bundles as an OBR repository. Each bundle is turned into a Resource by one shared
 * SimpleResourceBuilder and kept in a hash set, so equal resources collapse into one entry. The
 * repository reports no URL and a last-modified time of 0.
 */
package com.ixroza.obr.simple;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.obr.Repository;
import org.osgi.service.obr.Resource;

public class BundleRepository implements Repository {
	
	private Set<Resource> resources = new HashSet<Resource>();
	private SimpleResourceBuilder builder;

	public BundleRepository(BundleContext ctx) throws InvalidSyntaxException {
		this.builder = new SimpleResourceBuilder(ctx);
	}

	public BundleRepository(BundleContext ctx, Bundle[] bundles) throws InvalidSyntaxException {
		this.builder = new SimpleResourceBuilder(ctx);
		// The builder is made before the loop so every bundle given here, and later through
		// addBundle, is converted by the same instance.
		for (Bundle bundle : bundles)
			this.resources.add(this.builder.create(bundle));
	}
	public void addBundle(Bundle bundle) throws InvalidSyntaxException {

		this.resources.add(this.builder.create(bundle));
	}

	@Override
	public long getLastModified() {
		return 0;
	}

	@Override
	public String getName() {
		return "Bundle Repository";
	}

	@Override
	public Resource[] getResources() {

		// Returns a fresh array, so changes a caller makes to it do not touch the stored set.
		return this.resources.toArray(new Resource[this.resources.size()]);
	}

	@Override
	public URL getURL() {

		return null;
	}
}
