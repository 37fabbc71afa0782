/*
 * Wraps another trust manager and records the outcome of the latest server check, so callers can
 * inspect it after the handshake: whether a check ran, whether it passed, and which chain the
 * server presented.
 */
package com.ixroza.obr.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class StatefulSSLTrustManager implements X509TrustManager {

	private X509TrustManager realTrustManager;

	private boolean trusted;
	
	private X509Certificate[] serverCertificate;
	
	private boolean certificateChecked = false;

	public StatefulSSLTrustManager(X509TrustManager manager) {
		realTrustManager = manager;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		try {
			// The flag and chain are set before delegating, so they are recorded even when the
			// check throws.
			certificateChecked = true;
			serverCertificate = chain;
			realTrustManager.checkServerTrusted(chain, authType);
			trusted = true;
		} catch (CertificateException e) {
			// Cleared on failure so an earlier trusted result does not linger; the exception is
			// rethrown unchanged.
			trusted = false;
			throw e;
		}
	}

	public X509Certificate[] getAcceptedIssuers() {
		return realTrustManager.getAcceptedIssuers();
	}

	public boolean isServerCertificateTrusted() {
		return trusted;
	}
	
	public boolean isServercertificateChecked() {
		return certificateChecked;
	}

	public X509Certificate[] getServerCertificate() {
		return serverCertificate;
	}

	/**
	 * Replaces the recorded chain without changing the trusted or checked flags.
	 */
	public void setServerCertificate(X509Certificate[] serverCertificate) {
		this.serverCertificate = serverCertificate;
	}

}
