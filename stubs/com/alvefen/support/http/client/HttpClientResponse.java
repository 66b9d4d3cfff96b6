/*
 * Stand-in for the maker's HTTP support library: the answer to a request, which arrives while
 * the caller waits for it.
 */
package com.alvefen.support.http.client;

import com.alvefen.core.data.int8.stream.ByteArrayListReader;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.support.http.HttpStatus;
import com.alvefen.support.http.header.HttpHeaderReader;

public interface HttpClientResponse extends AutoCloseable {
	boolean hasStatus();

	HttpStatus status();

	HttpHeaderReader headers();

	String tryGetResponseMessage();

	ByteArrayListReader readResponse();

	boolean waitForContent() throws HttpClientException;

	boolean waitForDone() throws HttpClientException;

	@Override
	void close() throws HttpClientException;

	MultiPartName id();
}
