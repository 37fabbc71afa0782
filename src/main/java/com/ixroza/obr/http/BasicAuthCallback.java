/*
 * Carries a URL into a callback handler and brings back the basic authentication credential it
 * sets; the credential stays null when nothing was set.
 */
package com.ixroza.obr.http;

import java.net.URL;

import javax.security.auth.callback.Callback;

public class BasicAuthCallback implements Callback
{
    private URL url;
    private String basicAuthCredential;

    public URL getUrl()
    {
        return url;
    }

    public void setUrl( URL url )
    {
        this.url = url;
    }

    public String getBasicAuthCredential()
    {
        return basicAuthCredential;
    }

    public void setBasicAuthCredential( String basicAuthCredential )
    {
        this.basicAuthCredential = basicAuthCredential;
    }
}
