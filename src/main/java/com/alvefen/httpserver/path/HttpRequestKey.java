/*
 * Identifies one incoming request: its method, the matched UriPath, the raw URI and the optional
 * query string. It also carries the path parts of the matched route, from which pathParameters
 * pulls out the variable values. Its multi-part name (method followed by path segments) is what
 * HttpServiceException extends to build error codes.
 */
package com.alvefen.httpserver.path;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.type.JavaType;
import com.alvefen.httpserver.value.HttpPathParameter;
import com.alvefen.support.http.HttpMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class HttpRequestKey {
	public static final @NonNull JavaType<HttpRequestKey> type = JavaType.forClass(HttpRequestKey.class);
	private final @NonNull HttpMethod httpMethod;
	private final @NonNull String uri;
	private final @Nullable String queryString;
	private final @NonNull MultiPartName name;
	private final @NonNull List<HttpRequestPathPart> pathParts;
	private final @NonNull UriPath uriKey;
	
	/**
	 * Used when no route pattern is involved; pathParts stays empty, so pathParameters always
	 * returns an empty list for such keys.
	 */
	public HttpRequestKey(@NonNull HttpMethod httpMethod, @NonNull UriPath pathKey, @NonNull String rawUri, @Nullable String queryString) {
		this.httpMethod = httpMethod;
		this.uri = rawUri;
		this.queryString = queryString;
		this.uriKey = pathKey;
		this.pathParts = Collections.emptyList();
		this.name = toName(httpMethod,pathKey);
	}
	
	/**
	 * Copies method and UriPath from the matched route and keeps its path parts, which
	 * HttpRequestPath hands out as an unmodifiable view.
	 */
	public HttpRequestKey(@NonNull HttpRequestPath<?> path,@NonNull String rawUri,@Nullable String queryString) {
		this.httpMethod = path.httpMethod();
		this.uriKey = path.uriPath();
		this.uri = rawUri;
		this.queryString = queryString;
		this.name = toName(httpMethod,uriKey);
		this.pathParts = path.pathParts();
	}
	/**
	 * Builds a name whose first part is the method name, followed by each path segment in order.
	 */
	private static @NonNull MultiPartName toName(@NonNull HttpMethod method,@NonNull UriPath pathKey) {
		MultiPartName name = new MultiPartName(method.methodName());
		name = name.append(pathKey.toArray());
		return name;
	}
	
	/**
	 * Re-attaches the query string with a '?' separator, for example uri "/a" with query "x=1"
	 * gives "/a?x=1". When the query is null the bare URI is returned.
	 */
	public @NonNull String uriWithQueryString() {
		if (queryString != null) {
			return uri + '?' + queryString;
		} else {
			return uri;
		}
	}
	
	@Override
	public @SideEffectFree @NonNull String toString() {
		// No separator is inserted between the method's string form and the URI.
		return httpMethod + uri;
	}
	
	public @NonNull HttpMethod httpMethod() {
		return httpMethod;
	}
	
	public @NonNull String uri() {
		return this.uri;
	}
	
	public @NonNull MultiPartName multiPartName() {
		return this.name;
	}
	
	public @NonNull List<HttpRequestPathPart> pathParts() {
		return this.pathParts;
	}
	
	/**
	 * Walks the parts in order, keeping only variable parts and skipping literals. A new list is
	 * built on every call.
	 */
	public @NonNull List<HttpPathParameter> pathParameters() {
		if (pathParts.isEmpty()) {
			return Collections.emptyList();
		}
		@NonNull ArrayList<HttpPathParameter> pathParameters = new ArrayList<>(pathParts.size());
		for(@NonNull HttpRequestPathPart element : pathParts) {
			if (element instanceof HttpRequestPathPart.HttpPathElementVariable var) {
				pathParameters.add(var.toPathParameter());
			}
		}
		return pathParameters;
	}
	
	
}
