/*
 * Stand-in for the maker's HTTP support library: an HTTP request method.
 */
package com.alvefen.support.http;

public interface HttpMethod {
	String methodName();

	enum StandardHttpMethod implements HttpMethod {
		GET, HEAD, POST, PUT, DELETE, CONNECT, OPTIONS, TRACE, PATCH;

		@Override
		public String methodName() {
			return name();
		}
	}

	record OtherHttpMethod(String methodName) implements HttpMethod {
		@Override
		public String toString() {
			return methodName;
		}
	}

	/**
	 * The standard constant for a standard name, so that routes keyed on it match.
	 */
	static HttpMethod valueOf(String name) {
		for (StandardHttpMethod method : StandardHttpMethod.values())
			if (method.name().equals(name))
				return method;
		return new OtherHttpMethod(name);
	}
}
