/*
 * Merges several repositories behind one ManageableRepository. Read calls such as resources and
 * last-modified combine every member. Management calls go only to members that are themselves
 * ManageableRepository, and most of them pick the member by asking contains first. Members live in
 * a hash set, so their order is unspecified and adding the same instance twice keeps one entry.
 */
package com.ixroza.obr.simple;

import com.ixroza.obr.ManageableRepository;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.osgi.service.obr.Repository;
import org.osgi.service.obr.Resource;

public class CompositeRepository implements ManageableRepository {

	/**
	 * The iteration order of this set decides which member wins when several contain the same
	 * resource.
	 */
	private Set<Repository> repositories = new HashSet<Repository>();
	private String name = "Composite Repository";

    public CompositeRepository() {
    }

    public CompositeRepository(Repository... repositories) {
        
        // Passing a null name keeps the default "Composite Repository".
        this(null, repositories);
    }

    public CompositeRepository(String name, Repository... repositories) {
        
        // A null varargs array, such as (Repository[]) null, adds nothing instead of failing.
        if (null != repositories) {
            for (Repository repository : repositories)
                addRepository(repository);
        }
        
        if (null != name)
            this.name = name;
    }

    public void addRepository(Repository repository) {

		this.repositories.add(repository);
	}

	@Override
	public long getLastModified() {

		// Starts at -1, so an empty composite reports -1; with members reporting 5 and 9 the
		// result is 9.
		long result = -1;
		for (Repository repository : this.repositories) {
			if (repository.getLastModified() > result)
				result = repository.getLastModified();
		}

		return result;
	}

	@Override
	public String getName() {

		return this.name;
	}

	@Override
	public Resource[] getResources() {

		Set<Resource> result = new HashSet<Resource>();
		for (Repository repository : this.repositories) {
			// Collecting into a set drops resources that several members return as equal objects.
			result.addAll(Arrays.asList(repository.getResources()));
		}

		return result.toArray(new Resource[result.size()]);
	}

	@Override
	public URL getURL() {

		return null;
	}

	@Override
	public boolean isDirty() {

		// Members that are plain Repository are skipped and so never make the composite dirty.
		for (Repository repository : this.repositories) {
			if (repository instanceof ManageableRepository) {
				if (((ManageableRepository) repository).isDirty())
					return true;
			}
		}

		return false;
	}

	@Override
	public void refresh() throws Exception {

		for (Repository repository : this.repositories) {
			if (repository instanceof ManageableRepository)
				((ManageableRepository) repository).refresh();
		}
	}

	@Override
	public void stop(Resource resource) throws Exception {

		for (Repository repository : this.repositories) {
			// Stop and start reach every managing member that contains the resource, not only the
			// first.
			if ((repository instanceof ManageableRepository) && (((ManageableRepository) repository).contains(resource))) {
				((ManageableRepository) repository).stop(resource);
			}
		}
	}

	@Override
	public void start(Resource resource) throws Exception {

		for (Repository repository : this.repositories) {
			if ((repository instanceof ManageableRepository) && (((ManageableRepository) repository).contains(resource))) {
				((ManageableRepository) repository).start(resource);
			}
		}
	}

	@Override
	public boolean isStopped(Resource resource) throws Exception {

		// Answers from the first containing member in set order, and false when no member claims
		// the resource.
		for (Repository repository : this.repositories) {
			if ((repository instanceof ManageableRepository) && (((ManageableRepository) repository).contains(resource))) {
				return ((ManageableRepository) repository).isStopped(resource);
			}
		}

		return false;
	}

	@Override
	public boolean isStarted(Resource resource) throws Exception {

		for (Repository repository : this.repositories) {
			if ((repository instanceof ManageableRepository) && (((ManageableRepository) repository).contains(resource))) {
				return ((ManageableRepository) repository).isStarted(resource);
			}
		}

		return false;
	}

	@Override
	public Resource install(Resource resource, InputStream istrm) throws Exception {

		// Offers the resource to each managing member in turn, without a contains check; the first
		// non-null result ends the loop.
		for (Repository repository : this.repositories) {
			if (repository instanceof ManageableRepository) {
				Resource result = ((ManageableRepository) repository).install(resource, istrm);
				if (null != result)
					return result;
			}
		}

		return null;

	}

	@Override
	public Resource update(Resource resource, InputStream istrm) throws Exception {

		for (Repository repository : this.repositories) {
			// Only the first containing member updates; the result is null when none contains the
			// resource.
			if ((repository instanceof ManageableRepository) && (((ManageableRepository) repository).contains(resource))) {
				return ((ManageableRepository) repository).update(resource, istrm);
			}
		}

		return null;
	}

	@Override
	public Resource remove(Resource resource) throws Exception {

		for (Repository repository : this.repositories) {
			if ((repository instanceof ManageableRepository) && (((ManageableRepository) repository).contains(resource))) {
				return ((ManageableRepository) repository).remove(resource);
			}
		}

		return null;
	}

	@Override
	public boolean contains(Resource resource) throws Exception {

		for (Repository repository : this.repositories) {
			if ((repository instanceof ManageableRepository) && (((ManageableRepository) repository).contains(resource))) {
				return true;
			}
		}

		return false;
	}
}
