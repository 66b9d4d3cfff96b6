/*
 * Binds one route to the object that serves it: the HTTP method, the UriPath, the ordered list of
 * literal and variable path parts, and a service of any type T. HttpRequestKey copies the method,
 * UriPath and parts out of an instance when it is built for a matched request.
 */
package com.alvefen.httpserver.path;

import com.alvefen.support.http.HttpMethod;

import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class HttpRequestPath<T extends @Nullable Object> {
	
	private final @NonNull HttpMethod method;
	private final @NonNull UriPath uriPath;
	private final @NonNull List<HttpRequestPathPart> parts;
	private final @NonNull T service;
	
	/**
	 * Package-private, so routes are only built inside this package; the list is stored as given,
	 * without a copy.
	 */
	HttpRequestPath(@NonNull HttpMethod method,@NonNull UriPath uriPath,@NonNull List<HttpRequestPathPart> elements,@NonNull T service) {
		this.method = method;
		this.uriPath = uriPath;
		this.parts = elements;
		this.service = service;
	}
	
	/**
	 * Wraps the stored list in a new read-only view on each call; a later change to the list
	 * passed to the constructor still shows through the view.
	 */
	public @NonNull List<HttpRequestPathPart> pathParts() {
		return Collections.unmodifiableList(parts);
	}
	
	public @NonNull T service() {
		return this.service;
	}
	
	public @NonNull HttpMethod httpMethod() {
		return method;
	}
	
	public @NonNull UriPath uriPath() {
		return uriPath;
	}
	
	public @Override @SideEffectFree @NonNull String toString() {
		return "HttpRequestPath"+parts+ " " + service;
	}
	
}
