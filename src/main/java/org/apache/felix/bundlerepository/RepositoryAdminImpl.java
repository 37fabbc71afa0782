/*
 * Implements the OBR RepositoryAdmin over one local repository of installed resources and a list
 * of network repositories read from URLs, following at most a fixed number of referral hops.
 * Lookups such as getResource and discoverResources scan only the network repositories. Each
 * resolver is a new inner object; its resolve walks the added resources breadth-first, and for
 * each requirement it looks first in the local repository, then among added and already required
 * resources, and last takes the highest matching network version. deploy resolves when needed,
 * installs or updates the results in the local repository, refreshes it and can start what it
 * deployed. Listeners are one untyped list, filtered by interface at each use.
 */
package org.apache.felix.bundlerepository;

import com.ixroza.obr.ManageableRepository;
import com.ixroza.obr.OBRConstants;
import com.ixroza.obr.OBRDeployVetoListener;
import com.ixroza.obr.OBREventListener;
import com.ixroza.obr.serialize.RepositoryReader;
import com.ixroza.obr.simple.DelegatingRepository;
import com.ixroza.obr.url.URLConnector;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.obr.Capability;
import org.osgi.service.obr.Repository;
import org.osgi.service.obr.RepositoryAdmin;
import org.osgi.service.obr.Requirement;
import org.osgi.service.obr.Resolver;
import org.osgi.service.obr.Resource;

/**
 * Repository admin over a local repository (what is installed) and the
 * network repositories it reads. Its resolver deploys into the local one.
 */
public class RepositoryAdminImpl implements RepositoryAdmin {

	// Maximum number of referrals followed when reading a repository
	private static final int MAX_HOPS = 10;

	/**
	 * Deploy target; if it does not implement ManageableRepository, deploy wraps it in a
	 * DelegatingRepository.
	 */
	private Repository local;
	private List<Repository> repositories = new ArrayList<Repository>();
	private BundleContext ctx;
	/**
	 * May be null, which means no listeners; entries of any type are allowed and are filtered by
	 * listeners().
	 */
	private List listeners;
	/**
	 * When null, resource streams are opened with URL.openStream instead.
	 */
	private URLConnector urlConnector;

	public RepositoryAdminImpl(Repository local, Repository[] repos) {
		this.local = local;
		if (repos != null) {
			repositories.addAll(Arrays.asList(repos));
		}
	}

	public void setBundleContext(BundleContext ctx) {
		this.ctx = ctx;
	}

	public void setListeners(List listeners) {
		this.listeners = listeners;
	}

	public void setUrlConnector(URLConnector urlConnector) {
		this.urlConnector = urlConnector;
	}

	/**
	 * The read happens outside the lock, so a slow fetch does not block other callers; remove and
	 * add then run under one lock, so adding an already present URL replaces that repository
	 * instead of duplicating it. A read failure propagates and leaves the list unchanged.
	 */
	public Repository addRepository(URL url) throws Exception {
		Repository repository = new RepositoryReader(MAX_HOPS, urlConnector).readRepository(url);
		synchronized (this) {
			removeRepository(url);
			repositories.add(repository);
		}
		return repository;
	}

	/**
	 * Removes only the first repository with that URL and returns false when none has it.
	 */
	public synchronized boolean removeRepository(URL url) {
		for (Repository repository : repositories) {
			if (url.equals(repository.getURL())) {
				return repositories.remove(repository);
			}
		}
		return false;
	}

	public synchronized Repository[] listRepositories() {
		return repositories.toArray(new Repository[repositories.size()]);
	}

	/**
	 * Returns the first match in repository order, or null; the local repository is not searched.
	 */
	public synchronized Resource getResource(String id) {
		for (Resource resource : networkResources()) {
			if (id.equals(resource.getId())) {
				return resource;
			}
		}
		return null;
	}

	/**
	 * Needs the bundle context set, since it builds the filter; bad syntax becomes
	 * IllegalArgumentException. For example, (symbolicname=foo) matches a resource whose property
	 * map holds symbolicname mapped to foo.
	 */
	public synchronized Resource[] discoverResources(String filterExpr) {
		Filter filter;
		try {
			filter = ctx.createFilter(filterExpr);
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException(e.getLocalizedMessage(), e);
		}
		List<Resource> result = new ArrayList<Resource>();
		for (Resource resource : networkResources()) {
			if (filter.match(new MapToDictionary(resource.getProperties()))) {
				result.add(resource);
			}
		}
		return result.toArray(new Resource[result.size()]);
	}

	/**
	 * Each call gives an independent resolver; the admin's repositories and listeners are read
	 * only when it resolves.
	 */
	public Resolver resolver() {
		return new ResolverImpl();
	}

	private synchronized List<Resource> networkResources() {
		List<Resource> result = new ArrayList<Resource>();
		for (Repository repository : repositories) {
			result.addAll(Arrays.asList(repository.getResources()));
		}
		return result;
	}

	private InputStream openStream(Resource resource) throws Exception {
		URL url = resource.getURL();
		return (urlConnector == null) ? url.openStream() : urlConnector.connect(url).getInputStream();
	}

	private static boolean satisfies(Resource resource, Requirement requirement) {
		for (Capability capability : resource.getCapabilities()) {
			if (requirement.isSatisfied(capability)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A resource with no symbolic name never matches, not even another unnamed one.
	 */
	private static boolean sameName(Resource a, Resource b) {
		return a.getSymbolicName() != null && a.getSymbolicName().equals(b.getSymbolicName());
	}

	private class ResolverImpl implements Resolver {

		/**
		 * Insertion order is kept, so deploy handles resources in the order they were added; an
		 * equal resource added twice counts once.
		 */
		private Set<Resource> added = new LinkedHashSet<Resource>();
		// required resources with the requirements that pulled them in
		private Map<Resource, List<Requirement>> required = new LinkedHashMap<Resource, List<Requirement>>();
		private Set<Resource> optional = new LinkedHashSet<Resource>();
		/**
		 * Keyed by requirement equality, so a requirement met while processing two resources keeps
		 * the last lookup.
		 */
		private Map<Requirement, List<Resource>> providers = new HashMap<Requirement, List<Resource>>();
		private List<Requirement> unsatisfied = new ArrayList<Requirement>();
		/**
		 * Cleared by add so that deploy resolves again after new resources are added.
		 */
		private boolean resolved = false;

		public synchronized void add(Resource resource) {
			added.add(resource);
			resolved = false;
		}

		public synchronized Resource[] getAddedResources() {
			return added.toArray(new Resource[added.size()]);
		}

		public synchronized Resource[] getRequiredResources() {
			return required.keySet().toArray(new Resource[required.size()]);
		}

		public synchronized Resource[] getOptionalResources() {
			return optional.toArray(new Resource[optional.size()]);
		}

		public synchronized Requirement[] getReason(Resource resource) {
			List<Requirement> reason = required.get(resource);
			return (reason == null) ? new Requirement[0] : reason.toArray(new Requirement[reason.size()]);
		}

		public synchronized Resource[] getResources(Requirement requirement) {
			List<Resource> result = providers.get(requirement);
			return (result == null) ? new Resource[0] : result.toArray(new Resource[result.size()]);
		}

		public synchronized Requirement[] getUnsatisfiedRequirements() {
			return unsatisfied.toArray(new Requirement[unsatisfied.size()]);
		}

		/**
		 * Earlier results are cleared first, so repeated calls do not pile up.
		 */
		public synchronized boolean resolve() {
			required.clear();
			optional.clear();
			providers.clear();
			unsatisfied.clear();
			List<Resource> locals = Arrays.asList(local.getResources());
			List<Resource> network = networkResources();

			for (OBREventListener listener : listeners(OBREventListener.class)) {
				listener.resolveStarted(this);
			}
			// Required providers are appended as they are found, so their own requirements are
			// processed too; the containsKey check queues each one only once, which also stops
			// dependency cycles.
			Deque<Resource> pending = new ArrayDeque<Resource>(added);
			while (!pending.isEmpty()) {
				Resource resource = pending.poll();
				for (OBREventListener listener : listeners(OBREventListener.class)) {
					listener.resolving(resource, this);
				}
				boolean satisfied = true;
				for (Requirement requirement : resource.getRequirements()) {
					// If any installed resource satisfies the requirement, nothing is looked up on
					// the network and nothing new is pulled in.
					List<Resource> found = find(requirement, locals);
					if (found.isEmpty()) {
						found = find(requirement, added);
						found.addAll(find(requirement, required.keySet()));
					}
					if (found.isEmpty()) {
						Resource best = null;
						// The highest version wins and ties keep the first found; candidates 1.0,
						// 2.0 and 1.5 give 2.0.
						for (Resource candidate : find(requirement, network)) {
							if (best == null || candidate.getVersion().compareTo(best.getVersion()) > 0) {
								best = candidate;
							}
						}
						// An optional requirement's provider is recorded as optional only: it is
						// not queued, and deploy never installs it.
						if (best != null && requirement.isOptional()) {
							optional.add(best);
						} else if (best != null) {
							if (!required.containsKey(best)) {
								required.put(best, new ArrayList<Requirement>());
								pending.add(best);
							}
							// Collects every requirement that chose this provider, which getReason
							// reports.
							required.get(best).add(requirement);
						}
						found = (best == null) ? found : Collections.singletonList(best);
					}
					providers.put(requirement, found);
					// An unmet optional requirement is not a failure.
					if (found.isEmpty() && !requirement.isOptional()) {
						unsatisfied.add(requirement);
						satisfied = false;
					}
				}
				for (OBREventListener listener : listeners(OBREventListener.class)) {
					if (satisfied) {
						listener.resolved(resource, this);
					} else {
						listener.resolveFailed(resource, this);
					}
				}
			}
			for (OBREventListener listener : listeners(OBREventListener.class)) {
				listener.resolveComplete(this);
			}
			resolved = true;
			// True only when every mandatory requirement of every visited resource found a
			// provider.
			return unsatisfied.isEmpty();
		}

		public synchronized void deploy(boolean start) {
			if (!resolved) {
				resolve();
			}
			// Throws before the target is touched, so a failed resolve deploys nothing.
			if (!unsatisfied.isEmpty()) {
				throw new IllegalStateException("Unresolved requirements " + unsatisfied);
			}
			ManageableRepository target = (local instanceof ManageableRepository) ? (ManageableRepository) local
					: new DelegatingRepository(local, true);
			try {
				List<Resource> deployed = new ArrayList<Resource>();
				// Added resources come first, then required ones; duplicates merge, and optional
				// resources are left out.
				Set<Resource> resources = new LinkedHashSet<Resource>(added);
				resources.addAll(required.keySet());
				for (Resource resource : resources) {
					// Resources already present are skipped, so deploying twice installs nothing
					// new.
					if (target.contains(resource)) {
						continue;
					}
					Resource current = null;
					// If several installed resources share the name, the last one found is
					// updated.
					for (Resource candidate : target.getResources()) {
						if (sameName(candidate, resource)) {
							current = candidate;
						}
					}
					if (current != null) {
						// With the defer strategy the update is skipped; with immediate it
						// proceeds without asking listeners; any other value lets the veto
						// listeners decide.
						String strategy = (String) resource.getProperties().get(OBRConstants.UPDATE_PROPERTY);
						if (OBRConstants.DEFER_STRATEGY.equals(strategy)
								|| (!OBRConstants.IMMEDIATE_STRATEGY.equals(strategy) && !allowUpdate(current, resource))) {
							continue;
						}
						try (InputStream in = openStream(resource)) {
							Resource result = target.update(current, in);
							// If update returns null, the old resource is recorded so that it is
							// still started.
							deployed.add(result == null ? current : result);
						}
					} else if (allowInstall(resource)) {
						try (InputStream in = openStream(resource)) {
							Resource result = target.install(resource, in);
							// A null install result is not recorded, so it is never started.
							if (result != null) {
								deployed.add(result);
							}
						}
					}
				}
				// Refresh runs once, after all installs and updates and before any start;
				// resources are then started in deploy order.
				target.refresh();
				if (start) {
					for (Resource resource : deployed) {
						target.start(resource);
					}
				}
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException(e.getLocalizedMessage(), e);
			}
		}

		/**
		 * The first listener that returns false vetoes the install; with no listeners it is
		 * allowed.
		 */
		private boolean allowInstall(Resource resource) {
			for (OBRDeployVetoListener listener : listeners(OBRDeployVetoListener.class)) {
				if (!listener.install(resource, resource.getRepository())) {
					return false;
				}
			}
			return true;
		}

		private boolean allowUpdate(Resource current, Resource resource) {
			for (OBRDeployVetoListener listener : listeners(OBRDeployVetoListener.class)) {
				if (!listener.update(current, resource, resource.getRepository())) {
					return false;
				}
			}
			return true;
		}

		private List<Resource> find(Requirement requirement, Iterable<Resource> resources) {
			List<Resource> result = new ArrayList<Resource>();
			for (Resource resource : resources) {
				if (satisfies(resource, requirement)) {
					result.add(resource);
				}
			}
			return result;
		}

		private <T> List<T> listeners(Class<T> type) {
			List<T> result = new ArrayList<T>();
			if (listeners != null) {
				for (Object listener : listeners) {
					if (type.isInstance(listener)) {
						result.add(type.cast(listener));
					}
				}
			}
			return result;
		}
	}
}
