package com.ixroza.obr;

import org.osgi.service.obr.Repository;
import org.osgi.service.obr.RepositoryAdmin;

/**
 * Creates a new instance of a {@link org.osgi.service.obr.RepositoryAdmin}
 * based on a local repository and a network repository.
 * 
 */
public interface RepositoryAdminFactory {

	public RepositoryAdmin createRepositoryAdmin(Repository local, Repository[] network)
			throws Exception;
}
