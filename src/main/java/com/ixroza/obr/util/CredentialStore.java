/*
 * Keeps user name/password pairs and trusted server certificates in two synchronized tables, each
 * keyed by a host-and-port pair derived from a URL. Every lookup, store and removal goes through
 * getEndPoint, so URLs that differ only in path, or in an omitted default http/https port, share
 * one entry. The String overloads parse the URL first and silently give up on any failure.
 */
package com.ixroza.obr.util;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Map;

public class CredentialStore {

	public static final String HOST_PROP = "host";

	public static final String PORT_PROP = "port";

	public static final String EDITABLE_PROP = "editable";

	public static final String PID = "com.ixroza.admin.obr.credential";

	public static final String USERNAME_PROP = "username";

	public static final String PASSWORD_PROP = "passwd";

	/** the SSL Certificate */
	public static final String SSLCERT_PROP = "SSLCert";

	public final static String SERVICE_PID_PROP = "service.pid";

	private Map<Pair<String, Integer>, Pair<String, String>> credentials = new Hashtable();

	private Map<Pair<String, Integer>, X509Certificate> trustedServerCertificates = new Hashtable();

	public String getName() {
		return "OBR Credential Store";
	}

	public Pair<String, String> getNamePassword(String url) {
		try {
			return getNamePassword(new URL(url));
		} catch (Throwable t) {
			return null;
		}
	}

	public Pair<String, String> getNamePassword(URL url) {
		Pair<String, Integer> endpoint = getEndPoint(url);
		return credentials.get(endpoint);
	}

	/**
	 * Store the user name and password for the host and port of the URL.
	 * Malformed URLs are ignored.
	 */
	public void setNamePassword(String url, String username, String password) {
		try {
			setNamePassword(new URL(url), username, password);
		} catch (Throwable t) {
		}
	}

	/**
	 * Store the user name and password for the host and port of the URL.
	 */
	public void setNamePassword(URL url, String username, String password) {
		Pair<String, Integer> endpoint = getEndPoint(url);
		credentials.put(endpoint, new Pair(username, password));
	}

	public X509Certificate getTrustedServerCertificate(URL url) {
		Pair<String, Integer> endpoint = getEndPoint(url);
		return trustedServerCertificates.get(endpoint);
	}

	public void addTrustedServerCertificate(URL url, X509Certificate certificate) {
		Pair<String, Integer> endpoint = getEndPoint(url);
		trustedServerCertificates.put(endpoint, certificate);
	}

	public void removeURL(URL url) {
		// Only http and https URLs are cleared; other protocols return without touching either
		// table.
		if (!url.getProtocol().equalsIgnoreCase("http")
				&& !url.getProtocol().equalsIgnoreCase("https")) {
			return;
		}

		Pair<String, Integer> endpoint = getEndPoint(url);
		credentials.remove(endpoint);
		trustedServerCertificates.remove(endpoint);

	}

	private Pair<String, Integer> getEndPoint(URL url) {
		String host = url.getHost();
		int port = url.getPort();
		// A missing port becomes 80 for http and 443 for https, so an https URL written with or
		// without :443 maps to the same key; other protocols keep -1.
		if (port == -1) {
			if (url.getProtocol().equalsIgnoreCase("http")) {
				port = 80;
			} else if (url.getProtocol().equalsIgnoreCase("https")) {
				port = 443;
			}
		}

		return new Pair(host, port);
	}

}
