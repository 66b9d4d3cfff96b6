/*
 * Stand-in for the maker's HTTP support library: an HTTP header name and the type of its value.
 */
package com.alvefen.support.http.header;

import java.util.function.Function;

public final class HttpHeaderKey<T> {
	public static final HttpHeaderKey<String> contentType = text("Content-Type");
	public static final HttpHeaderKey<Long> contentLength = new HttpHeaderKey<>("Content-Length", Long::valueOf);
	public static final HttpHeaderKey<String> transferEncoding = text("Transfer-Encoding");
	public static final HttpHeaderKey<String> allowOrigin = text("Access-Control-Allow-Origin");
	public static final HttpHeaderKey<String> exposeHeaders = text("Access-Control-Expose-Headers");
	public static final HttpHeaderKey<String> connection = text("Connection");
	public static final HttpHeaderKey<String> errorCode = text("X-Error-Code");
	public static final HttpHeaderKey<String> version = text("X-Version");

	private final String name;
	private final Function<String, T> parser;

	private HttpHeaderKey(String name, Function<String, T> parser) {
		this.name = name;
		this.parser = parser;
	}

	private static HttpHeaderKey<String> text(String name) {
		return new HttpHeaderKey<>(name, Function.identity());
	}

	public String valueKey() {
		return name;
	}

	public String toRawHeader(T value) {
		return value.toString();
	}

	public T toValue(String raw) {
		return parser.apply(raw.trim());
	}

	@Override
	public String toString() {
		return name;
	}
}
