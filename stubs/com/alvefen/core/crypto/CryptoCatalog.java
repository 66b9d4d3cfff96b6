/*
 * Stand-in for the maker's core library: the certificate and key types, which convert from and
 * to their DER bytes.
 */
package com.alvefen.core.crypto;

import com.alvefen.core.crypto.cert.SaX509Certificate;
import com.alvefen.core.crypto.key.SaRsaPrivateKey;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.array.ImmutableByteArray;
import com.alvefen.core.type.JavaType;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

public final class CryptoCatalog {
	public static final JavaType<SaX509Certificate> x509 = SaX509Certificate.type
			.convertsFrom(ByteArray.rawType, (ctx, der) -> {
				try {
					return new SaX509Certificate((X509Certificate)CertificateFactory.getInstance("X.509")
							.generateCertificate(new ByteArrayInputStream(der.toArray())));
				} catch (GeneralSecurityException e) {
					throw new IllegalArgumentException("Not an X.509 certificate", e);
				}
			})
			.convertsTo(ByteArray.rawType, (ctx, cert) -> {
				try {
					return new ImmutableByteArray(cert.toCertificate().getEncoded());
				} catch (GeneralSecurityException e) {
					throw new IllegalArgumentException("Certificate cannot be encoded", e);
				}
			});

	public static final JavaType<SaRsaPrivateKey> rsaPrivateKey = SaRsaPrivateKey.type
			.convertsFrom(ByteArray.rawType, (ctx, der) -> {
				try {
					return new SaRsaPrivateKey((RSAPrivateKey)KeyFactory.getInstance("RSA")
							.generatePrivate(new PKCS8EncodedKeySpec(der.toArray())));
				} catch (GeneralSecurityException e) {
					throw new IllegalArgumentException("Not a PKCS#8 RSA private key", e);
				}
			})
			.convertsTo(ByteArray.rawType, (ctx, key) -> new ImmutableByteArray(key.toPrivateKey().getEncoded()));

	private CryptoCatalog() {
	}
}
