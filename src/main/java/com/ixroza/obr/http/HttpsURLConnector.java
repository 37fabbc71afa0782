/*
 * Opens HTTPS connections and copies the if-modified-since time and request headers from the
 * params. When a trust-manager factory is set, it connects through a TLS context whose only trust
 * manager wraps the factory's per-URL one. After connect, whether it succeeded or not, the wrapper
 * is queried, and a checked but untrusted server certificate becomes an
 * HttpsServerCertificateValidationException carrying the URL and chain. Without a factory, the
 * connection is returned unconnected and its TLS settings are left untouched.
 */
package com.ixroza.obr.http;

import com.ixroza.obr.security.X509TrustManagerFactory;
import com.ixroza.obr.ssl.StatefulSSLTrustManager;
import com.ixroza.obr.url.URLConnectionParams;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public class HttpsURLConnector extends HttpURLConnector
{

    private X509TrustManagerFactory trustManagerFactory;

    @Override
    protected HttpURLConnection openConnection( URL url,
        URLConnectionParams params ) throws IOException
    {

        // The cast assumes an https URL; a connection of any other type fails here with a
        // ClassCastException.
        HttpsURLConnection connection = (HttpsURLConnection) url
            .openConnection();
        /* set params */
        if( params != null )
        {
            // Zero or negative means no conditional request, so the header is left unset.
            if( params.getIfModifiedSince() > 0 )
            {
                connection.setIfModifiedSince( params.getIfModifiedSince() );
            }
            for( String key : params.getRequestPropertyNames() )
            {
                connection.setRequestProperty( key, params
                    .getRequestProperty( key ) );
            }
        }

        if( trustManagerFactory != null )
        {
            // The factory is asked on each call, so each URL can get its own trust decisions.
            X509TrustManager tm = trustManagerFactory.getTrustManager( url );

            // Looks up the default verifier at each verification instead of capturing it now.
            HostnameVerifier hostnameVerifier = new HostnameVerifier()
            {

                public boolean verify( String hostname, SSLSession session )
                {
                    return HttpsURLConnection.getDefaultHostnameVerifier()
                        .verify( hostname, session );
                }
            };
            try
            {
                StatefulSSLTrustManager trustManager = new StatefulSSLTrustManager(
                    tm );
                SSLContext sslContext = SSLContext.getInstance( "TLS" );
                // The empty key manager array means no client certificate is offered, and the null
                // random source lets the context use its default.
                X509KeyManager[] keyManagers = new X509KeyManager[0];
                X509TrustManager[] trustManagers = new X509TrustManager[] { trustManager };
                sslContext.init( keyManagers, trustManagers, null );

                connection.setSSLSocketFactory( sslContext.getSocketFactory() );
                connection.setHostnameVerifier( hostnameVerifier );

                try
                {
                    connection.connect();
                }
                finally
                {
                    // This runs even when connect throws, and a throw here replaces that original
                    // exception.
                    if( trustManager.isServercertificateChecked() )
                    {
                        if( !trustManager.isServerCertificateTrusted() )
                        {
                            throw new HttpsServerCertificateValidationException(
                                url, trustManager.getServerCertificate() );
                        }
                    }
                }
            }
            catch( NoSuchAlgorithmException e )
            {
                // Wrapped so that callers only handle IOException, with the original kept as the
                // cause.
                IOException ioException = new IOException();
                ioException.initCause( e );
                throw ioException;
            }
            catch( KeyManagementException e )
            {
                IOException ioException = new IOException();
                ioException.initCause( e );
                throw ioException;
            }

        }

        return connection;
    }

    public void setTrustManagerFactory( X509TrustManagerFactory trustManagerFactory )
    {
        this.trustManagerFactory = trustManagerFactory;
    }

}
