/*
 * Builds an in-memory OBR repository from a set of files. Each file whose name ends in .jar and
 * whose manifest has a Bundle-SymbolicName header becomes a resource, described by file size and
 * URL, bundle headers, categories, fragment host, required bundles, imported packages and exported
 * packages. Dependencies become requirements carrying LDAP filters built from symbolic names,
 * package names and version ranges. Provided features become bundle, fragment and package
 * capabilities. Resources are sorted by symbolic name and added to a repository stamped with the
 * given name and the current time.
 */
package com.ixroza.obr.generate;

import com.ixroza.obr.simple.SimpleCapability;
import com.ixroza.obr.simple.SimpleRepository;
import com.ixroza.obr.simple.SimpleRequirement;
import com.ixroza.obr.simple.SimpleResource;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;
import org.osgi.service.obr.Repository;
import org.osgi.service.obr.Resource;

public class RepositoryGenerator {

    /**
     * Attribute name in an Export-Package entry whose value is parsed into a Version rather than
     * copied as text.
     */
    private final static String VERSION = "version";

    public Repository generate(File[] files, String name) throws Exception {
        return createRepository(files, name);
    }

    /**
     * Only the directory's direct entries are scanned; subdirectories are not entered.
     */
    public Repository generate(File dir, String name) throws Exception {
        if (dir.exists() && dir.isDirectory()) {
            return createRepository(dir.listFiles(), name);
        }
        else {
            throw new IllegalArgumentException("Requires a directory, ["+dir+"] is invalid.");
        }
    }

    /**
     * The last-modified stamp is the time of generation, not of any jar file.
     */
    protected Repository createRepository(File[] files, String name) throws Exception {

        SimpleRepository repository = new SimpleRepository();
        repository.setName(name);
        repository.setLastModified(System.currentTimeMillis());

        for (Resource resource : getResources(files)) {
            repository.addResource(resource);
        }
        
        return repository;
    }

    /**
     * Files not named .jar are skipped silently, and so are jars without a manifest or without
     * Bundle-SymbolicName. Any failure reading a jar stops the whole run with an exception naming
     * that file, and the jar is closed either way.
     */
    protected List<Resource> getResources(File[] files) throws Exception {

        List<Resource> resources = new ArrayList<Resource>();

        for (File file : files) {
            if (file.getName().endsWith(".jar")) {
                JarFile jar = new JarFile(file);

                try {
                    Manifest manifest = jar.getManifest();
                    if (manifest != null && manifest.getMainAttributes().getValue("Bundle-SymbolicName") != null) {
                        resources.add(createResource(manifest, file));
                    }
                }
                catch (Exception ex) {
                    throw new Exception("Error processing ["+file.getName()+"]", ex);
                }
                finally {
                    jar.close();
                }
            }
        }

        // Sorting makes the output order independent of the input array order; every listed
        // resource was admitted only with a Bundle-SymbolicName header.
        Collections.sort(resources, new Comparator<Resource>() {

            public int compare(Resource o1, Resource o2) {
                return o1.getSymbolicName().compareTo(o2.getSymbolicName());
            }});
        return resources;
    }

    /**
     * Order matters: setCapabilities builds the bundle capability from the symbolic name,
     * presentation name and version that setBundleAttributes sets, so that call must come first.
     */
    protected Resource createResource(Manifest manifest, File jar) throws Exception {

        SimpleResource result = new SimpleResource();
        setFileAttributes(jar, result);
        setBundleAttributes(manifest, result);
        setCategories(manifest, result);
        setServices(manifest, result);
        setFragment(manifest, result);
        setRequirements(manifest, result);
        setCapabilities(manifest, result);

        return result;
    }

    protected void setFileAttributes(File file, SimpleResource resource) throws MalformedURLException {
        // Size is the file length in bytes.
        resource.addProperty("size", file.length());
        resource.setUrl(file.toURI().toURL());
    }

    protected void setBundleAttributes(Manifest manifest, SimpleResource resource) {

        String version = getAttribute(manifest, "Bundle-Version");
        // A missing or blank Bundle-Version becomes Version.emptyVersion; otherwise the trimmed
        // text must parse, or parseVersion throws IllegalArgumentException.
        if (version != null && version.trim().length() > 0) {
            resource.setVersion(Version.parseVersion(version.trim()));
        }
        else {
            resource.setVersion(Version.emptyVersion);
        }

        // The presentation name falls back to the raw Bundle-SymbolicName header, while the stored
        // symbolic name is the value AttributeString extracts from it.
        String name = getAttribute(manifest, "Bundle-Name");
        if (name != null) {
            resource.setPresentationName(name);
        }
        else {
            name = getAttribute(manifest, "Bundle-SymbolicName");
            if (name != null) {
                resource.setPresentationName(name);
            }
        }

        String symbolicName = getAttribute(manifest, "Bundle-SymbolicName");
        if (symbolicName != null) {
            resource.setSymbolicName(new AttributeString(symbolicName).getValue());
        }

        // Each optional header from here on is copied verbatim as a text property only when
        // present.
        String license = getAttribute(manifest, "Bundle-License");
        if (license != null) {
            resource.addProperty("license", license);
        }

        String description = getAttribute(manifest, "Bundle-Description");
        if (description != null) {
            resource.addProperty("description", description);
        }

        String copyright = getAttribute(manifest, "Bundle-Copyright");
        if (copyright != null) {
            resource.addProperty("copyright", copyright);
        }

        String documentation = getAttribute(manifest, "Bundle-DocURL");
        if (documentation != null) {
            resource.addProperty("documentation", documentation);
        }

        String source = getAttribute(manifest, "Bundle-Source");
        if (source != null) {
            resource.addProperty("source", source);
        }

        String update = getAttribute(manifest, "Update-Strategy");
        if (update != null) {
            resource.addProperty("update-strategy", update);
        }
    }

    protected void setCategories(Manifest manifest, SimpleResource resource) {
        String categories = getAttribute(manifest, "Bundle-Category");
        if (categories != null) {
            // The split absorbs whitespace around commas, e.g. util , net,io gives util, net and
            // io; whitespace at either end of the whole header is kept.
            for (String category : categories.split("\\s*,\\s*")) {
                resource.addCategory(category);
            }
        }

    }

    protected void setServices(Manifest manifest, SimpleResource resource) {

    }

    protected void setFragment(Manifest manifest, SimpleResource resource) throws Exception {

        // Only a manifest with a Fragment-Host header gets the host requirement and the fragment
        // capability.
        String host = getAttribute(manifest, "Fragment-Host");
        if (host == null) {
            return;
        }

        List<AttributeString> attrs = AttributeString.parseValue(host);
        if (attrs != null && !attrs.isEmpty()) {    
            // Only the first parsed entry is used as the host.
            AttributeString attr = attrs.get(0);
            SimpleRequirement requirement = new SimpleRequirement("bundle");
            StringBuffer sb = new StringBuffer();
            // The filter reads (&(symbolicname=H)...) with H the host's value and the version
            // terms from its bundle-version attribute; FrameworkUtil.createFilter throws
            // InvalidSyntaxException if the text is not a valid filter.
            sb.append("(&");
            sb.append("(symbolicname=").append(attr.getValue()).append(")");
            sb.append(getVersionFilter(attr.getVersion("bundle-version")));
            sb.append(")");

            requirement.setFilter(FrameworkUtil.createFilter(sb.toString()));
            requirement.setComment("Required Host " + attr.getValue());
            requirement.setExtend(true);
            requirement.setOptional(false);  // Always false
            requirement.setMultiple(false);  // Always false

            resource.addRequirement(requirement);

            // The fragment capability records the host name and the entry's version read without
            // an attribute name, unlike the bundle-version used in the filter.
            SimpleCapability capability = new SimpleCapability();
            capability.setName("fragment");
            capability.addProperty("host", attr.getValue());
            capability.addProperty("version", attr.getVersion());
            resource.addCapability(capability);
        }

    }

    protected void setRequirements(Manifest manifest, SimpleResource resource) throws Exception {

        // Bundle requirements are added before package imports, so a resource's requirements list
        // them in that order.
        setBundleRequirements(manifest, resource);
        setImports(manifest, resource);
    }

    protected void setBundleRequirements(Manifest manifest, SimpleResource resource) throws Exception {

        String required = getAttribute(manifest, "Require-Bundle");
        if (required == null) {
            return;
        }

        List<AttributeString> attrs = AttributeString.parseValue(required);
        
        // Each Require-Bundle entry yields one bundle requirement, optional only when its
        // resolution value is exactly optional.
        for (AttributeString attr : attrs) {
            SimpleRequirement requirement = new SimpleRequirement("bundle");
            StringBuffer sb = new StringBuffer();
            sb.append("(&");
            sb.append("(symbolicname=").append(attr.getValue()).append(")");
            sb.append(getVersionFilter(attr.getVersion("bundle-version")));
            sb.append(")");
            
            requirement.setFilter(FrameworkUtil.createFilter(sb.toString()));
            requirement.setComment("Require Bundle " + attr.getValue() + "; " +attr.getVersion());
            
            String resolution = attr.getAttribute("resolution");
            if (resolution != null && resolution.equals("optional")) {
                requirement.setOptional(true);
            }
            else {
                requirement.setOptional(false);
            }
            resource.addRequirement(requirement);

        }
    }

    protected void setImports(Manifest manifest, SimpleResource resource) throws Exception {

        // Called even when the header is absent, so the parsed list is checked for null or empty
        // before any requirement is built.
        List<AttributeString> imports = AttributeString.parseValue(getAttribute(manifest, "Import-Package"));
        if (imports != null && !imports.isEmpty()) {
            for (AttributeString attr : imports) {

                SimpleRequirement requirement = new SimpleRequirement("package");
                StringBuffer sb = new StringBuffer();
                sb.append("(&");
                // E.g. an entry for org.foo with a single version V gives
                // (&(package=org.foo)(version>=V)).
                sb.append("(package=").append(attr.getValue()).append(")");
                sb.append(getVersionFilter(attr.getVersion()));
                sb.append(")");
                requirement.setFilter(FrameworkUtil.createFilter(sb.toString()));

                String resolution = attr.getAttribute("resolution");
                if (resolution != null && resolution.equals("optional")) {
                    requirement.setOptional(true);
                }
                else {
                    requirement.setOptional(false);
                }

                resource.addRequirement(requirement);
            }
        }
    }

    protected void setCapabilities(Manifest manifest, SimpleResource resource) throws Exception {
        // One bundle capability per resource, built from fields set earlier by
        // setBundleAttributes; with no Bundle-Name the presentation name is the raw symbolic-name
        // header.
        SimpleCapability capability = new SimpleCapability();
        capability.setName("bundle");
        capability.addProperty("symbolicname", resource.getSymbolicName());
        capability.addProperty("presentationname", resource.getPresentationName());
        capability.addProperty("version", resource.getVersion());
        resource.addCapability(capability);
        setExports(manifest, resource);
    }

    protected void setExports(Manifest manifest, SimpleResource resource) throws Exception {
        List<AttributeString> exports = AttributeString.parseValue(getAttribute(manifest, "Export-Package"));
        if (exports != null && !exports.isEmpty()) {

            for (AttributeString attr : exports) {
                SimpleCapability capability = new SimpleCapability("package");
                capability.addProperty("package", attr.getValue());
                // emptyVersion is added first so an export with no version attribute still has
                // one; every attribute of the entry is then added, with version parsed into a
                // Version and others kept as text.
                capability.addProperty("version", Version.emptyVersion);

                for (String name : attr.getAttributeNames()) {
                    if (name.equals(VERSION)) {
                        capability.addProperty(name, Version.parseVersion(attr.getAttribute(name)));
                    }
                    else {
                        capability.addProperty(name, attr.getAttribute(name));
                    }
                }

                resource.addCapability(capability);
            }
        }
    }

    protected String getAttribute(Manifest manifest, String key) {
        return manifest.getMainAttributes().getValue(key);
    }

    /**
     * Returns bare version terms without an enclosing (& ...), so callers wrap them together with
     * the name term; the result is never an empty string.
     */
    protected String getVersionFilter(VersionRange version) { 
        StringBuffer sb = new StringBuffer();
        // For a range with inclusive low L and exclusive high H the result is
        // (version>=L)(!(version>=H)); an exclusive low gives (!(version<=L)) instead.
        if (version.isRange()) {
            if (version.isLowInclusive()) {
                sb.append("(version>=").append(version.getLow()).append(")");
            }
            else {
                // OSGi filters have no < and > operators, so negate <= and >=
                sb.append("(!(version<=").append(version.getLow()).append("))");
            }

            if (version.isHighInclusive()) {
                sb.append("(version<=").append(version.getHigh()).append(")");
            }
            else {
                sb.append("(!(version>=").append(version.getHigh()).append("))");
            }

        }
        else {
            // A single version is treated as a minimum with no upper bound.
            sb.append("(version>=").append(version.getVersion()).append(")");
        }
        return sb.toString();
    }
}
