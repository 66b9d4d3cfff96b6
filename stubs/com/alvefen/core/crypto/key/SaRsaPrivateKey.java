/*
 * Stand-in for the maker's core library: an RSA private key.
 */
package com.alvefen.core.crypto.key;

import com.alvefen.core.type.JavaType;

import java.security.interfaces.RSAPrivateKey;

public final class SaRsaPrivateKey {
	public static final JavaType<SaRsaPrivateKey> type = JavaType.forClass(SaRsaPrivateKey.class);

	private final RSAPrivateKey key;

	public SaRsaPrivateKey(RSAPrivateKey key) {
		this.key = key;
	}

	public RSAPrivateKey toPrivateKey() {
		return key;
	}
}
