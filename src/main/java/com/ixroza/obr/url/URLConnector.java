/*
 * Contract for opening a URL connection, either with defaults or with explicit connection
 * parameters.
 */
package com.ixroza.obr.url;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public interface URLConnector {

    URLConnection connect(URL url) throws IOException;

    URLConnection connect(URL url, URLConnectionParams params) throws IOException;

}
