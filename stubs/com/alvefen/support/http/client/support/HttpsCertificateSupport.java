/*
 * Stand-in for the maker's HTTP support library: the trust managers an HTTPS request checks the
 * server with; none means the JDK's own.
 */
package com.alvefen.support.http.client.support;

import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import javax.net.ssl.TrustManager;

public class HttpsCertificateSupport {
	private TrustManager[] trustManagers;

	/**
	 * Trusts any server certificate, for tests against self-signed servers.
	 */
	public HttpsCertificateSupport setInsecure() {
		trustManagers = InsecureTrustManagerFactory.INSTANCE.getTrustManagers();
		return this;
	}

	public TrustManager[] trustManagers() {
		return trustManagers;
	}
}
