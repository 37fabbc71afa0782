package com.ixroza.obr.url;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.obr.RepositoryAdmin;
import org.osgi.service.obr.Resource;
import org.osgi.service.url.AbstractURLStreamHandlerService;

/**
 * <p>
 * Implement a URL Stream Handler Service for OBR. This allows you to have ours
 * loaded by the framework.
 * 
 * obr://.......
 * 
 */
public class OBRURLStreamHandlerService extends
		AbstractURLStreamHandlerService {

	private ServiceRegistration registration;

	private RepositoryAdmin repository;

	/**
	 * {@inheritDoc}
	 */
	public URLConnection openConnection(URL u) throws IOException {
		if (u.getProtocol().equals("obr")) {
			String name = u.getHost();
			String version = u.getPath();
			if (version.startsWith("/")) {
				version = version.substring(1);
			}
			Resource[] resources = repository.discoverResources("(&(symbolicname=" + name + ")(version=" + version + "))");
			if (resources != null && resources.length > 0) {
				// When several resources match, the first one returned is opened.
				return resources[0].getURL().openConnection();
			}
		}
		// Reached for any non-obr protocol as well as when nothing matches.
		throw new IOException("No resource in the repository for [" + u + "]");
	}

	/**
	 * inject the OBR service
	 */
	public void setRepository(RepositoryAdmin repository) {
		this.repository = repository;
	}

}
