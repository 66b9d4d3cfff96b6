/*
 * Checked exception raised while serving one HTTP request, carrying the request key and the HTTP
 * status meant for the response. Its code name is the request's multi-part name (method, then path
 * segments) with a caller-chosen suffix appended. The status and request are also published in the
 * exception's details under the two typed keys, so anything that reads those details can recover
 * them without knowing this class. The status is read back through httpStatus().
 */
package com.alvefen.httpserver.lang;

import com.alvefen.core.lang.SaCheckedException;
import com.alvefen.core.lang.detail.MutableDetails;
import com.alvefen.core.type.typedkey.TypedValueKey;
import com.alvefen.httpserver.path.HttpRequestKey;
import com.alvefen.support.http.HttpStatus;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class HttpServiceException
	extends SaCheckedException {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Typed detail keys under which makeDetails publishes the request key and status; they are
	 * public so readers of the details can look them up.
	 */
	public static final @NonNull TypedValueKey<String,HttpRequestKey> requestKey = TypedValueKey.valueOf("request",HttpRequestKey.type);
	public static final @NonNull TypedValueKey<String,HttpStatus> statusKey = TypedValueKey.valueOf("status",HttpStatus.type);
	
	private final @NonNull HttpStatus status;
	private final @NonNull HttpRequestKey reqKey;
	
	public HttpServiceException(@NonNull HttpRequestKey reqKey, @NonNull String codeSuffix, @NonNull HttpStatus status,
			@NonNull String message, @Nullable Throwable cause) {
		// The code name is derived from the request, so the same suffix raised for different
		// routes gives different codes, for example a GET on one path plus the suffix versus a
		// POST on another.
		super(reqKey.multiPartName().append(codeSuffix), message, cause);
		this.status = status;
		this.reqKey = reqKey;
	}

	public HttpServiceException(@NonNull HttpRequestKey reqKey, @NonNull String codeSuffix, @NonNull HttpStatus status, @NonNull String message) {
		this(reqKey,codeSuffix,status,message,null);
	}
	
	/**
	 * Overridden only to narrow the return type, so chained add calls keep the
	 * HttpServiceException type.
	 */
	@Override
	public @NonNull HttpServiceException add(@NonNull String key, @Nullable Object value) {
		super.add(key, value);
		return this;
	}

	/**
	 * Adds status and request on top of whatever details the superclass builds, so both always
	 * appear alongside any added with add.
	 */
	@Override
	protected @NonNull MutableDetails<@NonNull Object> makeDetails() {
		return super.makeDetails()
				.add(statusKey,status)
				.add(requestKey,reqKey);
	}

	public @NonNull HttpStatus httpStatus() {
		return this.status;
	}
}
