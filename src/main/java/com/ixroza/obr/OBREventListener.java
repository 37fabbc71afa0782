package com.ixroza.obr;

import org.osgi.service.obr.Resolver;
import org.osgi.service.obr.Resource;

/**
 * An OBR event listener allows the system to listen to resolve events
 * 
 */
public interface OBREventListener {
	
	/**
	 * An event notification that a resolution process has completed
	 *
	 * @param resolver The OBR Resolver that has completed resolution. This may be a Resolver that
	 * is actively running in a different thread
	 */
	public void resolveComplete(Resolver resolver);

	/**
	 * An event notification that a resolution has failed.
	 *
	 * @param resource The OBR Resource that failed to resolve.
	 * @param resolver The OBR Resolver performing the resolution. This may be a Resolver that
	 * is actively running in a different thread
	 */
	public void resolveFailed(Resource resource, Resolver resolver);

	/**
	 * An event notification that the resolver is about to start a resolution process
	 *
	 * @param resolver The OBR Resolver about to start resolution.
	 */
	public void resolveStarted(Resolver resolver);

	/**
	 * An event notification that a specific resource has been resolved
	 *
	 * @param resource The OBR Resource that was resolved
	 * @param resolver The OBR Resolver responsible for the resolution.
	 *        This may be a Resolver that is actively running in a different thread
	 */
	public void resolved(Resource resource, Resolver resolver);

	/**
	 * An event notification that a specific resource is being resolved
	 *
	 * @param resource The OBR Resource being resolved
	 * @param resolver The OBR Resolver responsible for the resolution.
	 *        This may be a Resolver that is actively running in a different thread
	 */
	public void resolving(Resource resource, Resolver resolver);
}
