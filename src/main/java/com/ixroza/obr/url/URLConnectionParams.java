package com.ixroza.obr.url;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Options that SimpleURLConnector applies to a connection before returning it.
 */
public class URLConnectionParams {

	/**
	 * Stays 0 until set, which adds no If-Modified-Since condition.
	 */
	private long ifModifiedSince;

	/**
	 * Insertion order is kept so headers go out in the order they were set. Names are
	 * case-sensitive here, so "Accept" and "accept" are separate entries.
	 */
	private Map<String, String> headers = new LinkedHashMap<String, String>();

	public long getIfModifiedSince() {
		return ifModifiedSince;
	}

	public void setIfModifiedSince(long ifModifiedSince) {
		this.ifModifiedSince = ifModifiedSince;
	}

	/**
	 * Set an HTTP header to be added as a request property. A <code>null</code>
	 * value removes the header.
	 * 
	 * @param header
	 *            the name of the HTTP header to set.
	 * @param value
	 *            the value of the HTTP header to set.
	 */
	public void setRequestProperty(String header, String value) {
		if (value != null) {
			headers.put(header, value);
		} else {
			headers.remove(header);
		}
	}

	/**
	 * Return the value of a previously set HTTP header.
	 * 
	 * @param name
	 *            the name of the HTTP header to fetch.
	 * @return the value of the HTTP header or <code>null</code> if the header
	 *         is not set.
	 */
	public String getRequestProperty(String name) {
		return headers.get(name);
	}

	/**
	 * Remove a previously set HTTP header.
	 * 
	 * @param name
	 *            the name of the HTTP header to remove.
	 * @return the value of the removed HTTP header or <code>null</code> if the
	 *         header was not set.
	 */
	public String removeRequestProperty(String name) {
		return headers.remove(name);
	}

	/**
	 * Returns the names of all HTTP headers currently set.
	 * 
	 * @return the collection of set HTTP header names.
	 */
	public Collection<String> getRequestPropertyNames() {
		// This is the live key view, so later changes to the headers show through it.
		return headers.keySet();
	}

}
