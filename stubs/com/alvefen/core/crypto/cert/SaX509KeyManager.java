/*
 * Stand-in for the maker's core library: a key manager that offers one certificate and its
 * private key, under one alias, to the server side of a TLS handshake.
 */
package com.alvefen.core.crypto.cert;

import com.alvefen.core.crypto.key.SaRsaPrivateKey;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

public class SaX509KeyManager extends X509ExtendedKeyManager {
	private final String alias;
	private final X509Certificate certificate;
	private final PrivateKey key;

	public SaX509KeyManager(String alias, X509Certificate certificate, PrivateKey key) {
		this.alias = alias;
		this.certificate = certificate;
		this.key = key;
	}

	public SaX509KeyManager(String alias, X509Certificate certificate, SaRsaPrivateKey key) {
		this(alias, certificate, key.toPrivateKey());
	}

	private boolean fits(String keyType) {
		return keyType == null || keyType.equalsIgnoreCase(key.getAlgorithm());
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return fits(keyType) ? new String[] {alias} : null;
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return fits(keyType) ? alias : null;
	}

	@Override
	public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
		return fits(keyType) ? alias : null;
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return null;
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		return null;
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		return this.alias.equals(alias) ? new X509Certificate[] {certificate} : null;
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		return this.alias.equals(alias) ? key : null;
	}
}
