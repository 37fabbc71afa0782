/*
 * Builds a Felix RepositoryAdminImpl over a given local repository and array of repositories. The
 * admin is wired with the bundle context, listener list and URL connector that were set earlier;
 * setBundleContext is the BundleContextAware callback. The setters must run before
 * createRepositoryAdmin, or null is handed on. Every admin created receives the same listener list
 * object.
 */
package com.ixroza.obr.simple;

import com.ixroza.obr.RepositoryAdminFactory;
import com.ixroza.obr.url.URLConnector;

import java.util.List;

import org.apache.felix.bundlerepository.RepositoryAdminImpl;
import org.eclipse.gemini.blueprint.context.BundleContextAware;
import org.osgi.framework.BundleContext;
import org.osgi.service.obr.Repository;
import org.osgi.service.obr.RepositoryAdmin;

public class SimpleRepositoryAdminFactory implements RepositoryAdminFactory, BundleContextAware {
	private BundleContext ctx;
	private List listeners;
	private URLConnector urlConnector;
	
	public RepositoryAdmin createRepositoryAdmin(Repository local, Repository[] repos) throws Exception{
		RepositoryAdminImpl result = new RepositoryAdminImpl(local, repos);
		result.setBundleContext(ctx);
		result.setListeners(listeners);
		result.setUrlConnector(urlConnector);
		return result;
	}
	
	public void setListeners(List listeners) {
		this.listeners = listeners;
	}

	public void setBundleContext(BundleContext ctx) {
		this.ctx = ctx;
	}

	public void setUrlConnector(URLConnector connector) {
		this.urlConnector = connector;
	}
}
