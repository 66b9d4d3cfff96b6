package com.alvefen.httpserver.spi;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * {@link HttpResponseBuilder} provides the means of register a generic handler that can convert
 * a business object into a complete {@link HttpServerResponse}.
 */
public interface HttpResponseBuilder {
	/**
	 * Called once with the response to fill in status, headers and payload.
	 */
	void build(@NonNull HttpServerResponse response);
}
