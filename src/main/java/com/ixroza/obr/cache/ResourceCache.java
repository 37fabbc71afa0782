/*
 * Indexes OBR resources so requirements can be matched without testing every resource. Each added
 * resource is kept once in a list and filed under the package names of its package capabilities
 * and the symbolic names of its bundle capabilities. A query reads package= or bundle= terms out
 * of the requirement's filter text to pick candidates, or falls back to all resources when neither
 * is present. It then tests each candidate's capabilities against the requirement and memoises the
 * matches per requirement.
 */
package com.ixroza.obr.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.osgi.service.obr.Capability;
import org.osgi.service.obr.Requirement;
import org.osgi.service.obr.Resource;

public class ResourceCache {

    private final static String PACKAGE_FILTER = "package=";
    private final static String BUNDLE_FILTER = "bundle=";

    /**
     * Every resource added, without duplicates; used as the candidate set when a filter names no
     * package or bundle.
     */
    private List resources = new ArrayList();
    private Map  packageMap = new HashMap();
    private Map  bundleMap = new HashMap();
    /**
     * Memoised query results keyed by requirement; filled both by get and by put(Requirement,
     * Resource), and not recomputed when resources are added later.
     */
    private Map  exactMap = new HashMap();

    public void clear() {
        resources.clear();
        packageMap.clear();
        bundleMap.clear();
        exactMap.clear();
    }

    public void putAll(Collection resources) {
        Iterator it = resources.iterator();
        while (it.hasNext()) {
            put((Resource) it.next());
        }
    }

    /**
     * Duplicates are detected with contains, so a resource already present is not indexed a second
     * time; capabilities lacking the expected property are skipped.
     */
    public void put(Resource resource) {
        if (resources.contains(resource)) {
            return;
        }
        else {
            resources.add(resource);
        }
        Capability [] caps = resource.getCapabilities();
        for (int capIdx = 0 ; caps != null && capIdx < caps.length; capIdx++) {
            Capability cap = caps[capIdx];

            if (cap.getName().equals("package")) {
                String pkg = (String) cap.getProperties().get("package");
                if (pkg != null) {
                    List candidates = (List) packageMap.get(pkg);
                    if (candidates == null) {
                        candidates = new ArrayList();
                        packageMap.put(pkg, candidates);
                    }
                    candidates.add(resource);
                }
            }
            else if (cap.getName().equals("bundle")) {
                String name = (String) cap.getProperties().get("symbolicname");
                if (name != null) {
                    List candidates = (List) bundleMap.get(name);
                    if (candidates == null) {
                        candidates = new ArrayList();
                        bundleMap.put(name, candidates);
                    }
                    candidates.add(resource);                    
                }
            }        
        }
    }

    public void put(Resource[] resources) {
        for (int resIdx = 0; resources != null && resIdx < resources.length; resIdx++) {
            put(resources[resIdx]);
        }
    }

    /**
     * Records a known match for the requirement; get then returns this list for it with no filter
     * check, and the resource is also indexed as an ordinary resource.
     */
    public void put(Requirement req, Resource resource) {

        List resources = (List) exactMap.get(req);
        if (resources==null)  {
            resources = new ArrayList();
            resources.add(resource);
        } 
        else if (!resources.contains(resource)) {
            resources.add(resource);
        }
        exactMap.put(req, resources);
        put(resource);
    }

    public List get(Requirement req) {
        
        if (!exactMap.containsKey(req)) {
            List candidates = new ArrayList();

            // Only the package branch runs if the filter contains package= anywhere; bundle= is
            // looked for only otherwise. E.g. filter (&(package=org.foo)(version>=1.0.0)) puts
            // start just past package= and end at the next ), so the key is org.foo.
            int index = req.getFilter().indexOf(PACKAGE_FILTER);
            if (index >= 0) {

                while (index >= 0) {
                    int start = index + PACKAGE_FILTER.length();
                    int end = req.getFilter().indexOf(")", start);

                    if (end>=0) {
                        String pkg = req.getFilter().substring(start, end);
                        List res = (List) packageMap.get(pkg);
                        if (res != null) {
                            candidates.addAll(res);
                        }
                    }
                    // Searching again past the current term lets a filter with several package
                    // terms collect candidates for each of them.
                    index = req.getFilter().indexOf(PACKAGE_FILTER, index + PACKAGE_FILTER.length());
                }
            }
            else { 
                index = req.getFilter().indexOf(BUNDLE_FILTER);
                if (index >= 0) {
                    while (index >= 0) {
                        int start = index + BUNDLE_FILTER.length();
                        int end = req.getFilter().indexOf(")", start);

                        if (end>=0) {
                            String bundleName = req.getFilter().substring(start, end);
                            List res = (List) bundleMap.get(bundleName);
                            if (res != null) {
                                candidates.addAll(res);
                            }
                        }
                        index = req.getFilter().indexOf(BUNDLE_FILTER, index + BUNDLE_FILTER.length());
                    }
                }
                else {
                    candidates.addAll(resources);
                }
            }

            // A candidate is kept as soon as one of its capabilities satisfies the requirement;
            // its remaining capabilities are not checked.
            List result = new ArrayList();
            ListIterator it = candidates.listIterator();
            while (it.hasNext()) {
                Resource resource = (Resource) it.next();
                boolean satisfied = false;
                Capability [] caps = resource.getCapabilities();
                for (int capIdx = 0 ; !satisfied  && caps != null && capIdx < caps.length; capIdx++) {
                    if (req.isSatisfied(caps[capIdx])) {
                        result.add(resource);
                        satisfied = true;
                    }
                }
            }
            // The filtered list, possibly empty, is stored so a repeat query with an equal
            // requirement skips both parsing and matching.
            exactMap.put(req, result);
        }
        return (List) exactMap.get(req);
    }
}
