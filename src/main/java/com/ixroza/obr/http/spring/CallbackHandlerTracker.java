/*
 * Relays one callback handler to both the HTTP and HTTPS connectors so that they share it; both
 * connectors must be set before add or remove is called.
 */
package com.ixroza.obr.http.spring;

import com.ixroza.obr.http.HttpURLConnector;
import com.ixroza.obr.http.HttpsURLConnector;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;

public class CallbackHandlerTracker
{
    private HttpURLConnector httpURLConnector;
    private HttpsURLConnector httpsURLConnector;

    public CallbackHandlerTracker()
    {

    }

    public void setHttpURLConnector( HttpURLConnector httpURLConnector )
    {
        this.httpURLConnector = httpURLConnector;
    }

    public void setHttpsURLConnector( HttpsURLConnector httpsURLConnector )
    {
        this.httpsURLConnector = httpsURLConnector;
    }

    /**
     * The props map is not read, and a second add replaces the earlier handler on both connectors.
     */
    public void addCallbackHandler( CallbackHandler handler, Map props )
    {
        this.httpURLConnector.setCallbackHandler( handler );
        this.httpsURLConnector.setCallbackHandler( handler );
    }

    /**
     * Clears both connectors whatever handler is passed, even one that was never added.
     */
    public void removeCallbackHandler( CallbackHandler handler, Map props )
    {
        this.httpsURLConnector.setCallbackHandler( null );
        this.httpURLConnector.setCallbackHandler( null );
    }

}
