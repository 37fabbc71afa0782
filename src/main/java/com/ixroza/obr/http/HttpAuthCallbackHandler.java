/*
 * Fills the first BasicAuthCallback in the array with a Base64-encoded name:password pair, looked
 * up in the credential store by that callback's URL; callbacks of other types are skipped without
 * error.
 */
package com.ixroza.obr.http;

import com.ixroza.obr.util.Base64;
import com.ixroza.obr.util.CredentialStore;
import com.ixroza.obr.util.Pair;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

public class HttpAuthCallbackHandler implements CallbackHandler
{

    private CredentialStore credentialStore;

    /**
     * setCredentialStore must be called before this, since the store is dereferenced for the first
     * BasicAuthCallback.
     */
    public void handle( Callback[] callbacks ) throws IOException,
        UnsupportedCallbackException
    {
        for( Callback cb : callbacks )
        {
            if( cb instanceof BasicAuthCallback )
            {
                BasicAuthCallback basicCallback = (BasicAuthCallback) cb;

                Pair<String, String> namePassword = credentialStore
                    .getNamePassword( basicCallback.getUrl() );

                // When the store has no entry for the URL, the credential is left as it was.
                if( namePassword != null )
                {
                    String basicCred = namePassword.first() + ":"
                        + namePassword.second();
                    // The bytes come from the platform default charset.
                    basicCallback.setBasicAuthCredential( Base64
                        .encodeToString( basicCred.getBytes(), false ) );
                }
                // Stops after the first BasicAuthCallback, so any later ones stay unfilled.
                return;
            }
        }
    }

    public void setCredentialStore( CredentialStore credentialStore )
    {
        this.credentialStore = credentialStore;
    }

}
