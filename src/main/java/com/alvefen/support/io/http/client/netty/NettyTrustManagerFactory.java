/*
 * Wraps a fixed array of trust managers as a Netty trust manager factory, so callers needing a
 * factory can use managers built elsewhere.
 */
package com.alvefen.support.io.http.client.netty;

import io.netty.handler.ssl.util.SimpleTrustManagerFactory;

import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;

import org.checkerframework.checker.nullness.qual.NonNull;

class NettyTrustManagerFactory extends SimpleTrustManagerFactory {
	private final @NonNull TrustManager[] tms;

	NettyTrustManagerFactory(@NonNull TrustManager[] tms) {
		this.tms = tms;
	}

	// The trust managers are supplied up front, so there is nothing to initialize.
	@Override
	protected void engineInit(@NonNull KeyStore keyStore) throws Exception {
	}

	@Override
	protected void engineInit(@NonNull ManagerFactoryParameters managerFactoryParameters) throws Exception {
	}

	@Override
	protected @NonNull TrustManager @NonNull [] engineGetTrustManagers() {
		// Hands back the constructor's array itself, not a copy, so later changes to it show
		// through.
		return tms;
	}
}
