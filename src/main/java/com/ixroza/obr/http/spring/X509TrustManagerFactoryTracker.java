/*
 * Passes a trust-manager factory to the HTTPS connector when added and clears it when removed; the
 * connector must be set first.
 */
package com.ixroza.obr.http.spring;

import com.ixroza.obr.http.HttpsURLConnector;
import com.ixroza.obr.security.X509TrustManagerFactory;

import java.util.Map;

public class X509TrustManagerFactoryTracker
{
 
    private HttpsURLConnector httpsURLConnector;
    
    public void addTrustManagerFactory( X509TrustManagerFactory factory, Map prop )
    {
        
        httpsURLConnector.setTrustManagerFactory( factory );
    }

    /**
     * Clears the factory even if a different one is passed, and the map is ignored.
     */
    public void removeTrustManagerFactory( X509TrustManagerFactory factory, Map prop )
    {
        httpsURLConnector.setTrustManagerFactory( null );
    }

    public void setHttpsURLConnector( HttpsURLConnector httpsURLConnector )
    {
        this.httpsURLConnector = httpsURLConnector;
    }

    
}
