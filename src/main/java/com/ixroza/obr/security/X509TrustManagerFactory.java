/*
 * Supplies the trust manager used to judge a given endpoint's certificates.
 */
package com.ixroza.obr.security;

import java.net.URL;

import javax.net.ssl.X509TrustManager;

public interface X509TrustManagerFactory
{
    X509TrustManager getTrustManager( URL endpoint );
}
