/*
 * Answers OBR resource queries from a ResourceCache that is filled once, on the first query, with
 * every resource the delegate repository lists, so later queries are matched locally.
 */
package com.ixroza.obr.cache;

import com.ixroza.obr.simple.DelegatingRepository;

import java.util.List;

import org.osgi.service.obr.Repository;
import org.osgi.service.obr.Requirement;
import org.osgi.service.obr.Resource;

public class CachedRepository extends DelegatingRepository {

    private ResourceCache cache;
    
    public CachedRepository(Repository delegate) {
        super(delegate);
    }

    public CachedRepository(Repository delegate, boolean error) {
        super(delegate, error);
    }

    /**
     * The cache is built lazily and never refilled, so resources the delegate gains after the
     * first query never reach it.
     */
    private ResourceCache getCache() {
        if (cache == null) {
            cache = new ResourceCache();
            cache.put(getResources());
        }
        return cache;
    }

    public Resource[] getResources(Requirement constraint) {
        List result = getCache().get(constraint);
        if (result != null) {
            return (Resource[]) result.toArray(new Resource[result.size()]);
        }
        return null;
    }

}
