/*
 * Declares two ways to turn an OBR Resource, optionally with a URI string, into a string.
 */
package com.ixroza.obr.serialize;

import org.osgi.service.obr.Resource;

public interface ResourceURLResolver {
	public String resolve(Resource resource);	
	public String resolve(Resource resource, String uri);
}
