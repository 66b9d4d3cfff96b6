/*
 * Wraps a fixed array of trust managers as a Netty trust manager factory so that it can be passed
 * to SslContextBuilder.
 */
package com.alvefen.support.http.client.netty;

import io.netty.handler.ssl.util.SimpleTrustManagerFactory;

import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;

class NettyTrustManagerFactory extends SimpleTrustManagerFactory {
	private final TrustManager[] tms;

	NettyTrustManagerFactory(TrustManager[] tms) {
		this.tms = tms;
		
	}
	/**
	 * Both init methods do nothing, so any key store or parameters passed in are ignored and only
	 * the wrapped array is returned.
	 */
	@Override
	protected void engineInit(KeyStore keyStore) throws Exception { }
	@Override
	protected void engineInit(ManagerFactoryParameters managerFactoryParameters) throws Exception { }
	@Override
	protected TrustManager[] engineGetTrustManagers() {
		return tms;
	}
}
