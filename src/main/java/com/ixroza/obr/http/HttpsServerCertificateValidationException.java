/*
 * Unchecked exception signalling that an HTTPS server's certificate chain was not trusted; it
 * holds the URL contacted and the chain presented, so a caller can show or inspect them.
 */
package com.ixroza.obr.http;

import java.net.URL;
import java.security.cert.X509Certificate;

public class HttpsServerCertificateValidationException extends SecurityException
{
    private URL url;
    private X509Certificate[] certificate;

    public HttpsServerCertificateValidationException()
    {
        super();
    }

    /**
     * Both values are stored as given; the array is kept by reference, not copied.
     */
    public HttpsServerCertificateValidationException( URL url,
        X509Certificate[] cert )
    {
        super( "SSL Server Certificate is not trusted" );
        this.url = url;
        this.certificate = cert;
    }

    public URL getUrl()
    {
        return url;
    }

    public void setUrl( URL url )
    {
        this.url = url;
    }

    public X509Certificate[] getCertificate()
    {
        return certificate;
    }

    public void setCertificate( X509Certificate[] certificate )
    {
        this.certificate = certificate;
    }

}
