/*
 * Stand-in for the maker's HTTP support library: a request that could not be sent or answered.
 */
package com.alvefen.support.http.client;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.SaCheckedException;

public class HttpClientException extends SaCheckedException {
	private static final long serialVersionUID = 1L;

	public HttpClientException(MultiPartName key, String message, Throwable cause) {
		super(key, message, cause);
	}
}
