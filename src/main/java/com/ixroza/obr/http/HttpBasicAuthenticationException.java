/*
 * Unchecked SecurityException that carries the URL whose HTTP basic authentication failed; the URL
 * constructor also puts it in the message, while the no-argument one leaves it null.
 */
package com.ixroza.obr.http;

import java.net.URL;

public class HttpBasicAuthenticationException extends SecurityException
{
    private URL url;

    public HttpBasicAuthenticationException()
    {
        super();
    }

    public HttpBasicAuthenticationException( URL url )
    {
        super( "HTTP basic authentication failed for " + url );
        this.url = url;
    }

    public URL getUrl()
    {
        return url;
    }

    public void setUrl( URL url )
    {
        this.url = url;
    }

}
