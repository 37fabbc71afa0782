/*
 * A ManageableRepository that holds nothing and accepts nothing. It lists no resources and
 * contains none; install, update and remove return null, and the lifecycle calls do nothing.
 * Inside a CompositeRepository it never claims a resource, so every management call passes it by.
 */
package com.ixroza.obr.simple;

import com.ixroza.obr.ManageableRepository;

import java.io.InputStream;
import java.net.URL;

import org.osgi.service.obr.Resource;

public class EmptyRepository implements ManageableRepository {

	@Override
	public long getLastModified() {

		return 0;
	}

	@Override
	public String getName() {

		return "Empty Repository";
	}

	@Override
	public Resource[] getResources() {

		// A new empty array, never null, so callers can loop over it directly.
		return new Resource[] {};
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

		// nothing to do
	}

	@Override
	public void stop(Resource resource) throws Exception {

		// nothing to do
	}

	@Override
	public void start(Resource resource) throws Exception {

		// nothing to do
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

		return false;
	}

	@Override
	public Resource install(Resource resource, InputStream istrm) throws Exception {

		// Null means nothing was installed; CompositeRepository.install then tries its next
		// member.
		return null;
	}

	@Override
	public Resource update(Resource resource, InputStream istrm) throws Exception {

		return null;
	}

	@Override
	public Resource remove(Resource resource) throws Exception {

		return null;
	}

}
