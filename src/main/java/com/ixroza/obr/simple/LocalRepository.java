/*
 * Exposes the bundles installed in the running OSGi framework as an OBR repository. At
 * construction, update() walks the context's bundles, turns each into a resource through
 * SimpleResourceBuilder and wraps it together with its bundle as a LocalResource. Reads and
 * changes of the resource list are synchronized on the repository. getBundle maps a resource back
 * to its bundle, matching by symbolic name and version when the given resource is not already a
 * LocalResource.
 */
package com.ixroza.obr.simple;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.obr.Repository;
import org.osgi.service.obr.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalRepository implements Repository {
	private static final Logger log = LoggerFactory.getLogger(LocalRepository.class);

	private SimpleResourceBuilder builder;
	private BundleContext ctx;
	private List<Resource> resources = new ArrayList<Resource>();
	/**
	 * Stays -1 until setLastModified is called; update() does not change it.
	 */
	private long lastModified = -1;

	public LocalRepository(BundleContext ctx) throws InvalidSyntaxException {
		this.builder = new SimpleResourceBuilder(ctx);
		this.ctx = ctx;
		
		update();
	}

    public synchronized void addResource(Resource resource) {
        
        this.resources.add(resource);
    }

	@Override
	public long getLastModified() {

		return lastModified;
	}

	@Override
	public String getName() {
		
		try {
			// The host lookup runs on every call. If it fails, the warning is logged and the name
			// without a host is returned.
			return "System State Repository [" + InetAddress.getLocalHost().getCanonicalHostName() + "]";
		} catch (UnknownHostException e) {
			log.warn(e.getLocalizedMessage(), e);
		}
		return "System State Repository";
	}

	@Override
	public synchronized Resource[] getResources() {
		
		// Returns a fresh array, so callers can iterate over it without holding the lock.
		return resources.toArray(new Resource[resources.size()]);
	}

	@Override
	public URL getURL() {

		return null;
	}

	public void setLastModified(long timestamp) {

		lastModified = timestamp;
	}

	@Override
	public String toString() {

		return getName();
	}

	protected Resource createResource(Bundle bundle) throws InvalidSyntaxException {

		return this.builder.create(bundle);
	}

	protected synchronized void update() {

		// A bundle whose resource cannot be built is logged and left out, so the list may hold
		// fewer entries than the framework has bundles.
		this.resources.clear();
		for (Bundle bundle : this.ctx.getBundles()) {
			try {
				this.resources.add(new LocalResource(this.builder.create(bundle), bundle));
			} catch (Exception e) {
				log.error(e.getLocalizedMessage(), e);
			}
		}
	}
	
	protected synchronized Bundle getBundle(Resource resource) {

		if (resource instanceof LocalResource)
			return ((LocalResource) resource).getBundle();

		for (Resource res : this.resources) {
			if ((res instanceof LocalResource) && (res.equals(resource)))
				return ((LocalResource) res).getBundle();
		}

		return null;
	}


	public class LocalResource extends DelegatingResource {
		private Bundle bundle;


		public LocalResource(Resource resource, Bundle bundle) {
			super(resource);
			this.bundle = bundle;
		}


		public Bundle getBundle() {

			return this.bundle;
		}

		@Override
		public String toString() {

			return "Bundle Resource [" + this.bundle.getSymbolicName() + "/" + this.bundle.getVersion() + "]";
		}

		@Override
		public boolean equals(Object obj) {
			// Any Resource with the bundle's symbolic name and version counts as equal. For
			// example, a remote resource named a.b at 1.0.0 equals the local one for bundle a.b
			// 1.0.0, which is how getBundle finds matches. hashCode uses the same two values.
			if ((obj instanceof LocalResource) && (((LocalResource) obj).bundle.equals(this.bundle)))
				return true;
			else if (obj instanceof Resource) {
				Resource other = (Resource) obj;
				return (other.getSymbolicName().equals(this.bundle.getSymbolicName()))
				        && (other.getVersion().equals(this.bundle.getVersion()));
			}
			return false;
		}

		@Override
		public int hashCode() {

			return this.bundle.getSymbolicName().hashCode() ^ this.bundle.getVersion().hashCode();
		}
	}
}
