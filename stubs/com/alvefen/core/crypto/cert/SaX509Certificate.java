/*
 * Stand-in for the maker's core library: an X.509 certificate.
 */
package com.alvefen.core.crypto.cert;

import com.alvefen.core.type.JavaType;

import java.security.cert.X509Certificate;

public final class SaX509Certificate {
	public static final JavaType<SaX509Certificate> type = JavaType.forClass(SaX509Certificate.class);

	private final X509Certificate certificate;

	public SaX509Certificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public X509Certificate toCertificate() {
		return certificate;
	}

	@Override
	public String toString() {
		return "SaX509Certificate[" + certificate.getSubjectX500Principal().getName() + "]";
	}
}
