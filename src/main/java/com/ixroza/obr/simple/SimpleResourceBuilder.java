/*
 * Turns OSGi manifest headers into SimpleResource descriptions. createSimpleResource runs a fixed
 * pipeline: descriptive headers become properties and categories; Import-Package, Require-Bundle
 * and Import-Service become requirements carrying LDAP filters created through the bundle context;
 * Export-Package and Export-Service become capabilities. The create overloads then add a "bundle"
 * capability holding the symbolic name and version. For the system bundle (id 0), they instead
 * describe the running framework from context properties and add an "ee" capability. Felix's
 * R4Package and R4Import parse the headers.
 */
package com.ixroza.obr.simple;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.StringTokenizer;

import org.apache.felix.bundlerepository.R4Import;
import org.apache.felix.bundlerepository.R4Package;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.Version;
import org.osgi.service.obr.Resource;

public class SimpleResourceBuilder {

	/**
	 * Used to build Filter objects and, for the system bundle, to read framework properties.
	 */
	private BundleContext ctx;

	public SimpleResourceBuilder(BundleContext ctx) {
		this.ctx = ctx;
	}

	public Resource create(Dictionary headers) throws InvalidSyntaxException {
		// Defaults to adding the bundle capability.
		return this.create(headers, true);
	}

	public Resource create(Dictionary headers, boolean bundle) throws InvalidSyntaxException {
		SimpleResource result = this.createSimpleResource(headers);
		if (bundle) {
			// apply a bundle capability
			SimpleCapability cap = new SimpleCapability();
			cap.setName("bundle");
			// This is null when the headers carry no Bundle-SymbolicName.
			cap.addProperty("symbolicname", getSymbolicName(headers));
			// getVersion falls back to the empty version "0.0.0", so parseVersion always receives
			// text here.
			cap.addProperty("version", Version.parseVersion(getVersion(headers)));
			result.addCapability(cap);
		}
		return result;
	}

	public Resource create(Bundle bundle) throws InvalidSyntaxException {
		SimpleResource result = this.createSimpleResource(bundle.getHeaders());
		// Bundle id 0 is the OSGi system bundle, which stands for the framework itself.
		if (bundle.getBundleId() == 0) {
			// system bundle: describe the running framework
			result.addProperty(Constants.FRAMEWORK_VERSION, ctx
					.getProperty(Constants.FRAMEWORK_VERSION));
			result.addProperty(Constants.FRAMEWORK_VENDOR, ctx
					.getProperty(Constants.FRAMEWORK_VENDOR));
			result.addProperty(Constants.FRAMEWORK_LANGUAGE, ctx
					.getProperty(Constants.FRAMEWORK_LANGUAGE));
			result.addProperty(Constants.FRAMEWORK_OS_NAME, ctx
					.getProperty(Constants.FRAMEWORK_OS_NAME));
			result.addProperty(Constants.FRAMEWORK_OS_VERSION, ctx
					.getProperty(Constants.FRAMEWORK_OS_VERSION));
			result.addProperty(Constants.FRAMEWORK_PROCESSOR, ctx
					.getProperty(Constants.FRAMEWORK_PROCESSOR));
			SimpleCapability cap = new SimpleCapability();
			cap.setName("ee");
			// The execution-environment property string is stored unsplit, as a single value.
			cap.addProperty("ee", ctx.getProperty(Constants.FRAMEWORK_EXECUTIONENVIRONMENT));
			result.addCapability(cap);
			cap = new SimpleCapability();
			cap.setName("bundle");
			// The system bundle is advertised as "system.bundle" at the framework's version.
			cap.addProperty("symbolicname", "system.bundle");
			cap.addProperty("version", Version.parseVersion(ctx
					.getProperty(Constants.FRAMEWORK_VERSION)));
			result.addCapability(cap);
		} else {
			// apply a bundle capability
			SimpleCapability cap = new SimpleCapability();
			cap.setName("bundle");
			cap.addProperty("symbolicname", bundle.getSymbolicName());
			cap.addProperty("version", Version.parseVersion(bundle
					.getHeaders().get(Constants.BUNDLE_VERSION)));
			result.addCapability(cap);
			try {
				// The bundle location becomes the resource URL only when it parses as a URL;
				// otherwise getURL returns null.
				result.setUrl(new URL(bundle.getLocation()));
			} catch (MalformedURLException e) {
				// ignore
			}
		}
		return result;
	}

	public SimpleResource createSimpleResource(Dictionary headers) throws InvalidSyntaxException {
		SimpleResource result = new SimpleResource();
		// Step order fixes list order: Import-Package, Require-Bundle and then Import-Service
		// requirements; then package and then service capabilities. create appends the bundle
		// capability after these.
		convertAttributesToProperties(headers, result);
		convertImportPackageToRequirement(headers, result);
		convertRequireBundleToRequirement(headers, result);
		convertImportServiceToRequirement(headers, result);
		convertExportPackageToCapability(headers, result);
		convertExportServiceToCapability(headers, result);
		return result;
	}

	private void convertAttributesToProperties(Dictionary dict,
			SimpleResource resource) {
		// Keys are matched ignoring case, and headers not listed here are ignored.
		for (Enumeration keys = dict.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			if (key.equalsIgnoreCase(Constants.BUNDLE_SYMBOLICNAME)) {
				// Directives are dropped: "org.example.a;singleton:=true" becomes "org.example.a".
				resource.addProperty("symbolicname", getSymbolicName(dict));
			} else if (key.equalsIgnoreCase(Constants.BUNDLE_NAME)) {
				resource.addProperty("presentationname", (String) dict
						.get(key));
			} else if (key.equalsIgnoreCase(Constants.BUNDLE_VERSION)) {
				// The version property holds a Version object, while the id below embeds its
				// string form.
				resource.addProperty("version", Version
						.parseVersion((String) dict.get(key)));
			} else if (key.equalsIgnoreCase("Bundle-Source")) {
				resource.addProperty("source", (String) dict.get(key));
			} else if (key.equalsIgnoreCase(Constants.BUNDLE_DESCRIPTION)) {
				resource.addProperty("description", (String) dict.get(key));
			} else if (key.equalsIgnoreCase("Bundle-DocURL")) {
				resource.addProperty("documentation", (String) dict.get(key));
			} else if (key.equalsIgnoreCase("Bundle-Copyright")) {
				resource.addProperty("copyright", (String) dict.get(key));
			} else if (key.equalsIgnoreCase("Bundle-License")) {
				resource.addProperty("license", (String) dict.get(key));
			} else if (key.equalsIgnoreCase(Constants.BUNDLE_CATEGORY)) {
				// Categories are split on commas and trimmed, so "net, util" adds "net" and
				// "util".
				StringTokenizer tokens = new StringTokenizer(
						(String) dict.get(key), ",");
				while (tokens.hasMoreElements()) {
					resource.addCategory(tokens.nextToken().trim());
				}
			} else if (key.equalsIgnoreCase("Update-Strategy")) {
				resource.addProperty("update-strategy", (String) dict
						.get(key));
			}
		}

		// getVersion never returns null, so an id is set whenever a symbolic name exists, for
		// example "org.example.a/0.0.0" with no Bundle-Version.
		if (getSymbolicName(dict) != null && getVersion(dict) != null) {
			resource.setId(getSymbolicName(dict) + "/" + getVersion(dict));
		}
	}

	protected String getSymbolicName(Dictionary manifest) {
		String name = (String) manifest.get(Constants.BUNDLE_SYMBOLICNAME);
		// Only the first clause's name is used.
		return (name == null) ? null : R4Package.parseImportOrExportHeader(name)[0].getName();
	}

	protected String getVersion(Dictionary manifest) {
		String version = (String) manifest.get(Constants.BUNDLE_VERSION);
		if (version != null) {
			// The version is normalised through Version, so "1.2" becomes "1.2.0".
			return Version.parseVersion(version).toString();
		} else {
			return Version.emptyVersion.toString();
		}
	}

	private void convertImportPackageToRequirement(Dictionary dict,
			SimpleResource resource) throws InvalidSyntaxException {
		String target = (String) dict.get(Constants.IMPORT_PACKAGE);
		if (target != null) {
			R4Package[] pkgs = R4Package.parseImportOrExportHeader(target);
			// Each clause is wrapped in an R4Import, which exposes the range bounds and the
			// optional flag.
			R4Import[] imports = new R4Import[pkgs.length];
			for (int i = 0; i < pkgs.length; i++) {
				imports[i] = new R4Import(pkgs[i]);
			}
			for (int impIdx = 0; impIdx < imports.length; impIdx++) {
				SimpleRequirement req = new SimpleRequirement();
				req.setMultiple(false); // TODO: Need to add support for this
				req.setOptional(imports[impIdx].isOptional());
				req.setName("package");
				// An exclusive low bound is written as a negated <=. Example:
				// version="[1.0.0,2.0.0)" gives (&(package=p)(version>=1.0.0)(!(version>=2.0.0))).
				String low = (imports[impIdx].isLowInclusive()) ? "(version>="
						+ imports[impIdx].getVersion() + ")"
						: "(!(version<=" + imports[impIdx].getVersion()
								+ "))";
				if (imports[impIdx].getVersionHigh() != null) {
					String high = (imports[impIdx].isHighInclusive()) ? "(version<="
							+ imports[impIdx].getVersionHigh() + ")"
							: "(!(version>="
									+ imports[impIdx].getVersionHigh()
									+ "))";
					req.setFilter(ctx.createFilter("(&(package="
							+ imports[impIdx].getName() + ")" + low + high
							+ ")"));
				} else {
					// With no upper bound, only the low clause is combined with the package name.
					req.setFilter(ctx.createFilter("(&(package="
							+ imports[impIdx].getName() + ")" + low + ")"));
				}
				resource.addRequirement(req);
			}
		}
	}

	private void convertRequireBundleToRequirement(Dictionary dict,
			SimpleResource resource) throws InvalidSyntaxException {
		String target = (String) dict.get(Constants.REQUIRE_BUNDLE);
		if (target != null) {
			// Require-Bundle expresses its range as bundle-version; the rewrite to version=
			// (spaces allowed around "=") lets R4Package read it as a range.
			R4Package[] bundles = R4Package.parseImportOrExportHeader(target.replaceAll(";\\s*bundle-version\\s*=", ";version="));
			if (bundles != null) {
				for (R4Package segment : bundles) {
					R4Import bundle = new R4Import(segment);
					SimpleRequirement req = new SimpleRequirement();
					req.setMultiple(false); // TODO: Need to add support for
					// this
					req.setOptional(bundle.isOptional());
					req.setName("bundle");
					String low = (bundle.isLowInclusive()) ? "(version>="
							+ bundle.getVersion() + ")"
							: "(!(version<=" + bundle.getVersion() + "))";
					if (bundle.getVersionHigh() != null) {
						String high = (bundle.isHighInclusive()) ? "(version<="
								+ bundle.getVersionHigh() + ")"
								: "(!(version>="
										+ bundle.getVersionHigh()
										+ "))";
						// The filter matches symbolicname, the property that the builder's bundle
						// capabilities carry.
						req.setFilter(ctx.createFilter("(&(symbolicname="
								+ bundle.getName() + ")" + low + high
								+ ")"));
					} else {
						req.setFilter(ctx.createFilter("(&(symbolicname="
								+ bundle.getName() + ")" + low + ")"));
					}
					resource.addRequirement(req);
				}
			}
		}
	}

	private void convertImportServiceToRequirement(Dictionary dict,
			SimpleResource resource) throws InvalidSyntaxException {
		String target = (String) dict.get(Constants.IMPORT_SERVICE);
		if (target != null) {
			R4Package[] pkgs = R4Package.parseImportOrExportHeader(target);
			for (int pkgIdx = 0; pkgs != null && pkgIdx < pkgs.length; pkgIdx++) {
				SimpleRequirement req = new SimpleRequirement();
				req.setMultiple(false); // TODO: Need to add support for this
				req.setName("service");
				// A service requirement matches by name alone; no version range or optional flag
				// is applied here.
				req.setFilter(ctx.createFilter("(service="
						+ pkgs[pkgIdx].getName() + ")"));
				resource.addRequirement(req);
			}
		}
	}

	private void convertExportPackageToCapability(Dictionary dict,
			SimpleResource resource) {
		String target = (String) dict.get(Constants.EXPORT_PACKAGE);
		if (target != null) {
			R4Package[] pkgs = R4Package.parseImportOrExportHeader(target);
			for (int pkgIdx = 0; pkgs != null && pkgIdx < pkgs.length; pkgIdx++) {
				SimpleCapability cap = new SimpleCapability();
				cap.setName("package");
				cap.addProperty("package", pkgs[pkgIdx].getName());
				// The clause's version is reparsed into a Version object, stored under "version"
				// alongside the package name.
				cap.addProperty("version", Version.parseVersion(pkgs[pkgIdx]
						.getVersion().toString()));
				resource.addCapability(cap);
			}
		}
	}

	private void convertExportServiceToCapability(Dictionary dict,
			SimpleResource resource) {
		String target = (String) dict.get(Constants.EXPORT_SERVICE);
		if (target != null) {
			R4Package[] pkgs = R4Package.parseImportOrExportHeader(target);
			for (int pkgIdx = 0; pkgs != null && pkgIdx < pkgs.length; pkgIdx++) {
				SimpleCapability cap = new SimpleCapability();
				cap.setName("service");
				// A service capability carries only its name, with no version.
				cap.addProperty("service", pkgs[pkgIdx].getName());
				resource.addCapability(cap);
			}
		}
	}

}
