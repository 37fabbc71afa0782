/*
 * Adds bundle lifecycle management to a local repository, acting on framework bundles found
 * through the inherited getBundle lookup for a given Resource. Install, update, start, stop and
 * contains first require a capability named "bundle" (matched case-insensitively); remove,
 * isStarted and isStopped go straight to the lookup. When no bundle is found, methods return null
 * or false, or do nothing. Install, update and remove call modified() to advance a change
 * timestamp. refresh copies that timestamp into the snapshot and then calls the inherited
 * update(), so isDirty reports changes made since the last refresh.
 */
package com.ixroza.obr.simple;

import com.ixroza.obr.ManageableRepository;

import java.io.InputStream;
import java.net.URL;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.obr.Capability;
import org.osgi.service.obr.Resource;

public class ManageableLocalRepository extends LocalRepository implements
		ManageableRepository {

	private BundleContext ctx;
	/**
	 * Both timestamps start at -1, so isDirty stays false until the first install, update or
	 * remove.
	 */
	private long lastModified = -1;
	private long lastSnapshot = -1;

	/**
	 * By default the install location is the resource's URL in external form, or null when the
	 * resource has no URL.
	 */
	private LocationResolver resolver = new LocationResolver() {
		public String getResourceLocation(Resource res) {
			URL url = res.getURL();
			if (url != null) {
				return url.toExternalForm();
			} else {
				return null;
			}
		}
	};

	public ManageableLocalRepository(BundleContext ctx)
			throws InvalidSyntaxException {
		super(ctx);
		this.ctx = ctx;
	}

	/**
	 * The new resolver is used by later install calls only.
	 */
	public void setLocationResolver(LocationResolver resolver) {
		this.resolver = resolver;
	}

	public boolean isDirty() {
		// Strictly greater: refresh makes the two equal, and only modified() moves lastModified
		// past the snapshot.
		return lastModified > lastSnapshot;
	}

	public void stop(Resource res) throws Exception {
		if (hasCapability(res, "bundle")) {
			Bundle bundle = this.getBundle(res);
			// Only an ACTIVE bundle is stopped; a bundle in any other state is left alone.
			if (bundle != null && bundle.getState() == Bundle.ACTIVE) {
				bundle.stop();
			}
		}
	}

	public void start(Resource res) throws Exception {
		if (hasCapability(res, "bundle")) {
			Bundle bundle = this.getBundle(res);
			// Fragments are skipped because the OSGi framework does not allow a fragment bundle to
			// be started.
			if (bundle != null && !this.isFragmentBundle(bundle)) {
				bundle.start();
			}
		}
	}

	public Resource install(Resource res, InputStream istrm) throws Exception {
		if (hasCapability(res, "bundle")) {
			// The resolver supplies the location string and the stream supplies the bundle
			// content.
			Bundle bundle = ctx.installBundle(resolver
					.getResourceLocation(res), istrm);
			Resource result = new LocalResource(this.createResource(bundle),
					bundle);
			// The new resource is registered before the change is recorded and is returned to the
			// caller.
			this.addResource(result);
			modified();
			return result;
		} else {
			return null;
		}
	}

	public Resource update(Resource res, InputStream istrm) throws Exception {
		if (hasCapability(res, "bundle")) {
			Bundle bundle = this.getBundle(res);
			if (bundle != null) {
				bundle.update(istrm);
				modified();
				// The bundle is updated in place and the caller's own resource object is returned,
				// not a rebuilt description.
				return res;
			}
		}
		return null;
	}

	/**
	 * Maps a resource to the location string that install passes to installBundle.
	 */
	public interface LocationResolver {
		String getResourceLocation(Resource res);
	}

	protected boolean hasCapability(Resource res, String capability) {
		// The first capability whose name matches ignoring case decides, so "Bundle" also counts
		// as "bundle".
		Capability[] caps = res.getCapabilities();
		for (Capability cap : caps) {
			if (cap.getName().equalsIgnoreCase(capability)) {
				return true;
			}
		}
		return false;
	}

	private boolean isFragmentBundle(Bundle bundle) {
		// Any Fragment-Host header marks a fragment, whatever its value.
		return bundle.getHeaders().get(Constants.FRAGMENT_HOST) != null;
	}

	public boolean isStopped(Resource resource) throws Exception {
		Bundle bundle = this.getBundle(resource);
		if (bundle != null) {
			// INSTALLED and RESOLVED count as stopped; every other state, or a missing bundle,
			// gives false.
			switch (bundle.getState()) {
			case Bundle.INSTALLED:
			case Bundle.RESOLVED:
				return true;
			}
		}
		return false;
	}

	public boolean isStarted(Resource resource) throws Exception {
		Bundle bundle = this.getBundle(resource);
		if (bundle != null) {
			return bundle.getState() == Bundle.ACTIVE;
		} else {
			return false;
		}
	}

	public boolean contains(Resource resource) throws Exception {
		if (hasCapability(resource, "bundle")) {
			Bundle bundle = this.getBundle(resource);
			return bundle != null;
		} else {
			return false;
		}
	}

	// a change made after the last refresh dates later than that refresh
	private void modified() {
		// Example: if the clock reads 1000 but lastSnapshot is 1500, lastModified becomes 1501, so
		// isDirty still turns true.
		lastModified = Math.max(System.currentTimeMillis(), lastSnapshot + 1);
	}

	public void refresh() throws Exception {
		// The snapshot is taken before update() runs, so isDirty reads false afterwards until the
		// next change.
		lastSnapshot = lastModified;
		this.update();
	}

	public Resource remove(Resource resource) throws Exception {
		Bundle bundle = this.getBundle(resource);
		if (bundle != null) {
			bundle.uninstall();
			// The repository's own update() runs before the change is stamped; the argument is
			// returned on success.
			this.update();
			modified();
			return resource;
		} else {
			return null;
		}
	}
}
