/*
 * Stand-in for the maker's HTTP support library: sends a request and makes its response.
 */
package com.alvefen.support.http.client;

import com.alvefen.core.system.ActorContext;

public interface HttpClientResponseFactory<R extends HttpClientResponse> {
	R submitRequest(ActorContext ctx, HttpClientRequest req) throws HttpClientException;
}
