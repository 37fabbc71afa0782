/*
 * Opens connections straight through URL.openConnection; the params variant applies the
 * if-modified-since time and the request headers before returning.
 */
package com.ixroza.obr.url;

import java.net.URL;
import java.net.URLConnection;

public class SimpleURLConnector implements URLConnector {

    /** {@inheritDoc} */
    public URLConnection connect(URL url) throws java.io.IOException {
        return url.openConnection();
    }

    /** {@inheritDoc} */
    public URLConnection connect(URL url, URLConnectionParams params) throws java.io.IOException {
        URLConnection conn = url.openConnection();
        conn.setIfModifiedSince(params.getIfModifiedSince());
        // Headers are copied in the params' insertion order and must be set before the connection
        // is used.
        for (String key : params.getRequestPropertyNames()) {
            conn.setRequestProperty(key, params.getRequestProperty(key));
        }
        return conn;
    }

}
