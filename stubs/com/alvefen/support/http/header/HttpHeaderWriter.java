/*
 * Stand-in for the maker's HTTP support library: sets the headers of a message.
 */
package com.alvefen.support.http.header;

public interface HttpHeaderWriter<W> {
	W setHeader(String name, String value);

	W addHeader(String name, String value);

	W removeHeader(String name);

	default <T> W setHeader(HttpHeaderKey<T> key, T value) {
		return setHeader(key.valueKey(), key.toRawHeader(value));
	}

	default <T> W addHeader(HttpHeaderKey<T> key, T value) {
		return addHeader(key.valueKey(), key.toRawHeader(value));
	}
}
