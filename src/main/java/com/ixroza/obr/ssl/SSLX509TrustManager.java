/*
 * Decides server trust for one URL. The server's certificate is accepted when it equals the
 * certificate the credential store holds for that URL. Otherwise the decision falls to the wrapped
 * default manager, and without a default manager the check fails.
 */
package com.ixroza.obr.ssl;

import com.ixroza.obr.util.CredentialStore;

import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class SSLX509TrustManager implements X509TrustManager {

	private X509TrustManager defaultTrustManager;

	private CredentialStore certStore;

	private URL url;

	public SSLX509TrustManager(URL url, CredentialStore certStore, X509TrustManager defaultManager) {
		this.url = url;
		this.certStore = certStore;
		this.defaultTrustManager = defaultManager;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
	}

	public void checkServerTrusted(X509Certificate[] certs, String authType)
			throws CertificateException {
		if (certs == null || certs.length == 0) {
			return;
		}
		// a server certificate explicitly trusted for this endpoint is accepted
		if (certStore != null && url != null) {
			X509Certificate trustedCert = certStore.getTrustedServerCertificate(url);
			// Only certs[0], the server's own certificate, is compared; the rest of the chain is
			// not examined on this path.
			if (trustedCert != null && trustedCert.equals(certs[0])) {
				return;
			}
		}
		// Reached when there is no stored match, so a null default from the factory rejects every
		// server without a stored certificate.
		if (defaultTrustManager == null) {
			throw new CertificateException("Server certificate is not trusted");
		}
		defaultTrustManager.checkServerTrusted(certs, authType);
	}

	/**
	 * Issuers come solely from the default manager, and this returns null when there is none.
	 */
	public X509Certificate[] getAcceptedIssuers() {
		if (defaultTrustManager != null) {
			return defaultTrustManager.getAcceptedIssuers();
		} else {
			return null;
		}
	}

}
