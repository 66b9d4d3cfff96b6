/*
 * Stand-in for the maker's HTTP support library: the scheme a request is sent with.
 */
package com.alvefen.support.http;

public interface HttpProtocol {
	String protocolName();

	enum StandardHttpProtocol implements HttpProtocol {
		http, https;

		@Override
		public String protocolName() {
			return name();
		}
	}
}
