/*
 * Routes each URL connection to a connector chosen by the URL's lowercased protocol, or to a
 * SimpleURLConnector when none is registered for it. addConnector and removeConnector keep the
 * protocol map that both connect methods consult.
 */
package com.ixroza.obr.url;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CompositeURLConnector implements URLConnector {

	public static final String PROP_PROTOCOL = "protocol";

	/**
	 * Keys are lowercased everywhere, so protocol matching ignores case; adding a protocol again
	 * replaces its connector.
	 */
	private Map<String, URLConnector> connectors = new ConcurrentHashMap();

	private URLConnector defaultConnector = new SimpleURLConnector();

	/**
	 * {@inheritDoc}
	 */
	public java.net.URLConnection connect(URL url) throws IOException {
		URLConnector connector = getConnector(url);
		return connector.connect(url);
	}

	/**
	 * {@inheritDoc}
	 */
	public java.net.URLConnection connect(URL url, URLConnectionParams params)
			throws java.io.IOException {
		URLConnector connector = getConnector(url);
		return connector.connect(url, params);
	}

	public void addConnector(URLConnector connector, Map properties) {
		String protocol = (String) properties.get(PROP_PROTOCOL);
		if (protocol != null) {
			connectors.put(protocol.toLowerCase(), connector);
		}
	}

	public void removeConnector(URLConnector connector, Map properties) {
		String protocol = (String) properties.get(PROP_PROTOCOL);
		if (protocol != null) {
			URLConnector c = connectors.remove(protocol.toLowerCase());
			// Removal only unmaps the given connector; a different connector registered for the
			// protocol is put back.
			if (c != null && c != connector) {
				connectors.put(protocol.toLowerCase(), c);
			}
		}
	}

	private URLConnector getConnector(URL url) {
		URLConnector connector = connectors.get(url.getProtocol().toLowerCase());
		if (connector != null) {
			return connector;
		} else {
			return defaultConnector;
		}
	}

}
