/*
 * Builds per-URL trust managers that all share one credential store and one platform default trust
 * manager. The default manager is resolved once, when the factory is constructed. Each
 * getTrustManager call wraps that default together with the current store and the given URL.
 */
package com.ixroza.obr.ssl;

import com.ixroza.obr.security.X509TrustManagerFactory;
import com.ixroza.obr.util.CredentialStore;

import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLTrustManagerFactory implements X509TrustManagerFactory {

	private CredentialStore certStore = new CredentialStore();

	/**
	 * Set during field initialization and shared by every manager this factory returns; it stays
	 * null if the lookup fails or finds no X509 manager.
	 */
	private X509TrustManager defaultTrustManager = getDefaultTrustManager();

	public X509TrustManager getTrustManager(URL url) {
		return new SSLX509TrustManager(url, certStore, defaultTrustManager);
	}

	private X509TrustManager getDefaultTrustManager() {
		try {
			String alg = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory trustmgrFactory = TrustManagerFactory.getInstance(alg);
			// A null keystore makes the factory use the platform's default trust material.
			trustmgrFactory.init((KeyStore)null);
			TrustManager[] trustMgrs = trustmgrFactory.getTrustManagers();
			if (trustMgrs != null) {
				for (int i = 0; i < trustMgrs.length; i++) {
					if (trustMgrs[i] instanceof X509TrustManager) {
						return (X509TrustManager) trustMgrs[i];
					}
				}
				return null;
			}
			else return null;
		}
		catch (Throwable t) {
			return null;
		}
	}
	
	/**
	 * Managers already returned keep the store they were given; only later getTrustManager calls
	 * see the replacement.
	 */
	public void setCredentialStore(CredentialStore certStore) {
		this.certStore = certStore;
	}

}
