/*
 * Stand-in for the maker's HTTP support library: writes the body of a request, sent in chunks of
 * chunkSize, or with a Content-Length of fixedSize when chunkSize is null.
 */
package com.alvefen.support.http.client;

import com.alvefen.core.data.int8.ByteWriter;

import java.io.IOException;

public interface HttpClientPayloadProvider {
	Integer chunkSize();

	Long fixedSize();

	void write(ByteWriter out) throws IOException;
}
