/*
 * Stand-in for the maker's HTTP support library: one timeout for connecting, reading and writing.
 */
package com.alvefen.support.http.client.support;

import java.time.Duration;

public class ClientTimeoutSupport {
	private final Duration timeout;

	public ClientTimeoutSupport(Duration timeout) {
		this.timeout = timeout;
	}

	public Duration readTimeout() {
		return timeout;
	}

	public Duration writeTimeout() {
		return timeout;
	}

	public Duration connectionTimeout() {
		return timeout;
	}
}
