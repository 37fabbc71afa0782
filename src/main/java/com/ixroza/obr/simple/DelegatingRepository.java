/*
 * Wraps an OBR Repository so it can be used as a ManageableRepository. The read-only calls, along
 * with equals, hashCode and toString, are passed straight to the wrapped repository. Each
 * management call is forwarded only when the wrapped object is itself a ManageableRepository.
 * Otherwise the error flag chosen at construction decides the outcome: the call either throws
 * UnsupportedOperationException or does nothing, returning false or null where a value is
 * expected.
 */
package com.ixroza.obr.simple;

import com.ixroza.obr.ManageableRepository;

import java.io.InputStream;
import java.net.URL;

import org.osgi.service.obr.Repository;
import org.osgi.service.obr.Resource;

public class DelegatingRepository implements ManageableRepository {

	private Repository repository;
	/**
	 * When true, management calls on a plain Repository throw instead of returning a default.
	 */
	private boolean error;

    /**
     * Uses the lenient mode, so a plain Repository gives silent defaults rather than exceptions.
     */
    public DelegatingRepository(Repository repository) {
        this(repository, false);
    }

    public DelegatingRepository(Repository repository, boolean error) {
		this.repository = repository;
		this.error = error;
	}


	@Override
	public long getLastModified() {
		return this.repository.getLastModified();
	}

	@Override
	public String getName() {
		return this.repository.getName();
	}

	@Override
	public Resource[] getResources() {
		return this.repository.getResources();
	}

	@Override
	public URL getURL() {
		return this.repository.getURL();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is whatever the wrapped repository's equals decides for obj as passed. hashCode
		// below also comes from the wrapped repository, so a wrapper hashes exactly like the
		// repository it holds.
		return this.repository.equals(obj);
	}

	@Override
	public int hashCode() {
		return this.repository.hashCode();
	}

	@Override
	public String toString() {
		return this.repository.toString();
	}

	@Override
	public boolean isDirty() {
		// In lenient mode a plain repository returns false here, so callers cannot tell "not
		// dirty" apart from "not supported".
		if (this.repository instanceof ManageableRepository) {
			return ((ManageableRepository) this.repository).isDirty();
		} else {
			// The same pattern repeats in every management method below: the flag only matters
			// when the wrapped repository lacks the management interface.
			if (this.error)
				throw new UnsupportedOperationException("Repository is not a ManageableRepository");
		}

		return false;
	}

	@Override
	public void refresh() throws Exception {
		if (this.repository instanceof ManageableRepository) {
			((ManageableRepository) this.repository).refresh();
		} else {
			if (this.error)
				throw new UnsupportedOperationException("Repository is not a ManageableRepository");
		}
	}

	@Override
	public void stop(Resource resource) throws Exception {
		if (this.repository instanceof ManageableRepository) {
			((ManageableRepository) this.repository).stop(resource);
		} else {
			if (this.error)
				throw new UnsupportedOperationException("Repository is not a ManageableRepository");
		}
	}

	@Override
	public void start(Resource resource) throws Exception {
		if (this.repository instanceof ManageableRepository) {
			((ManageableRepository) this.repository).start(resource);
		} else {
			if (this.error)
				throw new UnsupportedOperationException("Repository is not a ManageableRepository");
		}
	}

	@Override
	public boolean isStopped(Resource resource) throws Exception {
		if (this.repository instanceof ManageableRepository) {
			// In lenient mode a plain repository reports every resource as neither stopped,
			// started nor contained, since these three checks all fall through to false.
			return ((ManageableRepository) this.repository).isStopped(resource);
		} else {
			if (this.error)
				throw new UnsupportedOperationException("Repository is not a ManageableRepository");
		}

		return false;
	}

	@Override
	public boolean isStarted(Resource resource) throws Exception {
		if (this.repository instanceof ManageableRepository) {
			return ((ManageableRepository) this.repository).isStarted(resource);
		} else {
			if (this.error)
				throw new UnsupportedOperationException("Repository is not a ManageableRepository");
		}

		return false;
	}

	@Override
	public boolean contains(Resource resource) throws Exception {
		if (this.repository instanceof ManageableRepository) {
			return ((ManageableRepository) this.repository).contains(resource);
		} else {
			if (this.error)
				throw new UnsupportedOperationException("Repository is not a ManageableRepository");
		}

		return false;
	}

	@Override
	public Resource install(Resource resource, InputStream istrm) throws Exception {

		if (this.repository instanceof ManageableRepository) {
			// The stream is handed on unread and this class never closes it. In lenient mode with
			// a plain repository, the caller still owns the stream and gets null back.
			return ((ManageableRepository) this.repository).install(resource, istrm);
		} else {
			if (this.error)
				throw new UnsupportedOperationException("Repository is not a ManageableRepository");
		}

		return null;
	}

	@Override
	public Resource update(Resource resource, InputStream istrm) throws Exception {
		if (this.repository instanceof ManageableRepository) {
			return ((ManageableRepository) this.repository).update(resource, istrm);
		} else {
			if (this.error)
				throw new UnsupportedOperationException("Repository is not a ManageableRepository");
		}

		return null;
	}

	@Override
	public Resource remove(Resource resource) throws Exception {
		if (this.repository instanceof ManageableRepository) {
			return ((ManageableRepository) this.repository).remove(resource);
		} else {
			if (this.error)
				throw new UnsupportedOperationException("Repository is not a ManageableRepository");
		}

		return null;
	}
}
