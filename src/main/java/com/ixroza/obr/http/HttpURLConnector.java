/*
 * Opens HTTP connections that carry optional conditional and custom request headers. When the
 * server answers 401 with a Basic challenge, it asks a callback handler for a credential and
 * retries once. connect builds the connection through openConnection, connects it through
 * doConnect, then lets processResponse check the status. On a first Basic challenge with a
 * credential, the body is drained and reconnect repeats the same path with an Authorization
 * header. A second challenge, or no credential, raises HttpBasicAuthenticationException.
 */
package com.ixroza.obr.http;

import com.ixroza.obr.url.URLConnectionParams;
import com.ixroza.obr.url.URLConnector;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * compliant with HTTP basic authentication.<br/>
 * the client uses the HTTP_BASIC_AUTH_SCHEME of '<b>Basic</b>' (case-sensitive)
 * and <div>ASCII encoded "'&lt;username&gt;:' '&lt;password&gt;'" to send a
 * Base64 encoded token in header to server. Then use basic auth
 * callback(callbackhandler) functionality to handle auth requirements.
 * 
 */
public class HttpURLConnector implements URLConnector
{
    public static final String HTTP_AUTH_HEADER = "WWW-Authenticate";
    public static final String HTTP_AUZ_HEADER = "Authorization";
    public static final String HTTP_BASIC_AUTH_SCHEME = "Basic";
    private CallbackHandler callbackHandler;

    /**
     * Scratch buffer shared by every call on this instance, used only to drain and discard a 401
     * response body before retrying.
     */
    private byte[] buf = new byte[64];

    public URLConnection connect( URL url ) throws IOException
    {
        // Passing no params means no If-Modified-Since or extra request headers are sent.
        return connect( url, null );
    }

    @Override
    public URLConnection connect( URL url, URLConnectionParams params )
        throws IOException
    {
        HttpURLConnection conn = openConnection( url, params );
        doConnect( conn );

        return processResponse( url, params, conn, false );
    }

    protected void doConnect( URLConnection connection ) throws IOException
    {
        connection.connect();
    }

    protected HttpURLConnection processResponse( URL url,
        URLConnectionParams params, HttpURLConnection conn,
        boolean isReconnect ) throws IOException
    {
        // Only 401 with a WWW-Authenticate value starting with "Basic" is handled here; any other
        // status, or 401 with another scheme or no header, returns the connection unchanged for
        // the caller to inspect.
        int status = conn.getResponseCode();

        if( status == HttpURLConnection.HTTP_UNAUTHORIZED )
        {
            String authVal = conn.getHeaderField( HTTP_AUTH_HEADER );
            // startsWith is case-sensitive, so a challenge of "basic realm=x" does not match and
            // the 401 connection is returned.
            if( authVal != null
                && authVal.startsWith( HTTP_BASIC_AUTH_SCHEME ) )
            {
                // isReconnect is true only on the call made from reconnect, which limits the retry
                // to one attempt per request.
                if( isReconnect )
                {
                    throw new HttpBasicAuthenticationException( url );
                }
                else
                {
                    BasicAuthCallback callback = new BasicAuthCallback();
                    callback.setUrl( url );
                    // With no handler set, the callback keeps no credential and the branch below
                    // throws.
                    if( callbackHandler != null )
                    {
                        try
                        {
                            callbackHandler
                                .handle( new Callback[] { callback } );
                        }
                        catch( UnsupportedCallbackException e )
                        {
                            // no vaild credential
                        }
                    }
                    if( callback.getBasicAuthCredential() != null )
                    {
                        try
                        {
                            // Reads until read returns 0 or -1; failures while draining are
                            // ignored because the retry does not use this body.
                            while( conn.getInputStream().read( buf ) > 0 )
                            {/*
                               * discard read bytes. may have freed up the
                               * conn to be re-used
                               */
                            }
                        }
                        catch( IOException e )
                        {
                        }
                        return reconnect( url, params,
                            callback.getBasicAuthCredential() );
                    }
                    else
                    {
                        throw new HttpBasicAuthenticationException( url );
                    }
                }
            }
        }
        return conn;
    }

    protected HttpURLConnection openConnection( URL url,
        URLConnectionParams params ) throws IOException
    {

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        if( params != null )
        {
            // Zero or a negative value means no If-Modified-Since header is set.
            if( params.getIfModifiedSince() > 0 )
            {
                conn.setIfModifiedSince( params.getIfModifiedSince() );
            }
            for( String key : params.getRequestPropertyNames() )
            {
                conn.setRequestProperty( key, params.getRequestProperty( key ) );
            }
        }
        return conn;
    }

    protected HttpURLConnection reconnect( URL url,
        URLConnectionParams params, String basicCredential ) throws IOException
    {
        String origBasicCredential = null;

        if( params == null )
        {
            params = new URLConnectionParams();
        }
        // Keeps the caller's own Authorization value so it can be put back afterwards. Example:
        // params holds "Basic abc" and the handler gives "xyz", so the retry sends "Basic xyz" and
        // params then holds "Basic abc" again.
        origBasicCredential = params.removeRequestProperty( HTTP_AUZ_HEADER );
        params.setRequestProperty( HTTP_AUZ_HEADER, HTTP_BASIC_AUTH_SCHEME
            + " " + basicCredential );

        try
        {
            HttpURLConnection conn = openConnection( url, params );
            doConnect( conn );
            // Passing true makes a second Basic 401 throw instead of asking the handler again.
            return processResponse( url, params, conn, true );
        }
        finally
        {
            if( params != null )
            {
                // Runs even when the retry throws, so params gets the saved header value back in
                // every case.
                params.setRequestProperty( HTTP_AUZ_HEADER,
                    origBasicCredential );
            }
        }
    }

    /**
     * The handler is consulted only on a first Basic challenge, so replacing it affects later
     * requests.
     */
    public void setCallbackHandler( CallbackHandler callbackHandler )
    {
        this.callbackHandler = callbackHandler;
    }

}
