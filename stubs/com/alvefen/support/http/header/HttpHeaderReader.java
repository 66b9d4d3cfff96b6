/*
 * Stand-in for the maker's HTTP support library: reads the headers of a message.
 */
package com.alvefen.support.http.header;

public interface HttpHeaderReader {
	String tryGetRawHeader(String name);

	default <T> T tryGetHeader(HttpHeaderKey<T> key) {
		String raw = tryGetRawHeader(key.valueKey());
		return raw == null ? null : key.toValue(raw);
	}
}
