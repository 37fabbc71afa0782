/*
 * Parses X.509 certificates from encoded bytes or a string into an array, using one
 * CertificateFactory created at construction.
 */
package com.ixroza.obr.util;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

public class CertificateManipulator {

	private CertificateFactory cf;

	public CertificateManipulator() throws CertificateException {
		cf = CertificateFactory.getInstance("X.509");
	}

	public X509Certificate[] getCertificates(String certs)
			throws CertificateException {
		// The string is encoded with the platform default charset before parsing.
		return getCertificates(certs.getBytes());
	}

	@SuppressWarnings("unchecked")
	public X509Certificate[] getCertificates(byte[] certListBytes)
			throws CertificateException {
		ByteArrayInputStream bais = new ByteArrayInputStream(certListBytes);
		// generateCertificates reads every certificate in the stream, so one input can yield
		// several certificates.
		Collection c = cf.generateCertificates(bais);
		if (c != null)
			return (X509Certificate[]) c.toArray(new X509Certificate[c.size()]);
		else
			return null;

	}

}
