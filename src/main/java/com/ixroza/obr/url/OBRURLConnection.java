/*
 * A URLConnection whose connect does nothing, so opening it performs no network activity.
 */
package com.ixroza.obr.url;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class OBRURLConnection extends URLConnection {

	public OBRURLConnection(URL u) {
		super(u);
	}

	/**
	 * {@inheritDoc}
	 */
	public void connect() throws IOException {

	}

}
