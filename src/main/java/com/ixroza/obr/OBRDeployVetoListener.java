package com.ixroza.obr;

import org.osgi.service.obr.Repository;
import org.osgi.service.obr.Resource;

/**
 * An OBR deployment veto listener allows the system to conditionally
 * allow for the deployment of bundles.
 * 
 */
public interface OBRDeployVetoListener {

	
	/**
	 * An event notification that a new bundle is being deployed through the 
	 * OBR module.
	 *
	 * @param resource The OBR Resource being deployed
	 * @param repo The OBR Repository providing the bundle
	 * @return boolean True if the bundle can be deployed at this time.
	 */
	public boolean install(Resource resource, Repository repo);
	
	
	/**
	 * An event notification that a new bundle is being updated through the 
	 * OBR module.
	 *
	 * @param curResource The OBR Resource being replaced.  This is the existing bundle
	 * @param newResource The OBR Resource being deployed.  This is the updated bundle
	 * @param repo The OBR Repository providing the bundle
	 * @return boolean True if the bundle can be updated at this time.
	 */
	public boolean update(Resource curResource, Resource newResource, Repository repo);
}
