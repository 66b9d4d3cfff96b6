/*
 * Runtime error for HTTP server failures, identified by a MultiPartName key with an optional
 * message and cause.
 */
package com.alvefen.httpserver.support;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.SaRuntimeException;
import com.alvefen.core.type.typedkey.TypedValueKey;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class HttpServerException extends SaRuntimeException {
	private static final long serialVersionUID = 6435031921458287070L;
	
	public HttpServerException(@NonNull MultiPartName key, @Nullable String message, @Nullable Throwable cause) {
		super(key, message, cause);
	}

	public HttpServerException(@NonNull MultiPartName key, @Nullable String message) {
		// Same as the three-argument form but with no cause.
		super(key, message,null);
	}
	
	/**
	 * Both add overrides only narrow the return type, so chained detail calls keep the
	 * HttpServerException type without a cast at the caller.
	 */
	@Override
	public <T> @NonNull HttpServerException add(@NonNull TypedValueKey<String, T> key, @Nullable T value) {
		return (HttpServerException)super.add(key, value);
	}
	
	@Override
	public @NonNull HttpServerException add(@NonNull String key, @Nullable Object value) {
		return (HttpServerException)super.add(key, value);
	}
}
