package com.ixroza.obr;

import java.net.URL;

import org.osgi.service.obr.Repository;

/**
 * Creates a new instance of an OBR Repository based on a given URL.
 * 
 */
public interface RepositoryFactory {

	public Repository createRepository(URL url) throws Exception;
}
