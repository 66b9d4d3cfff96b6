/*
 * Stand-in for the maker's HTTP support library: an HTTP request to be sent through a response
 * factory, with its path, headers and included connection settings or payload.
 */
package com.alvefen.support.http.client;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.WebUtil;
import com.alvefen.httpserver.support.NettyHttpHeaders;
import com.alvefen.support.http.HttpMethod;
import com.alvefen.support.http.HttpProtocol;
import com.alvefen.support.http.header.HttpHeaderKey;

import io.netty.handler.codec.http.DefaultHttpHeaders;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class HttpClientRequest {
	private static final AtomicLong ids = new AtomicLong(1);

	private final MultiPartName id = new MultiPartName("http", "client", "request", Long.toString(ids.getAndIncrement()));
	private final HttpMethod method;
	private final HttpProtocol protocol;
	private final String host;
	private final int port;
	private final NettyHttpHeaders headers = new NettyHttpHeaders(new DefaultHttpHeaders());
	private final List<Object> included = new ArrayList<>();
	private String path = "/";

	public HttpClientRequest(HttpMethod method, HttpProtocol protocol, String host, int port) {
		this.method = method;
		this.protocol = protocol;
		this.host = host;
		this.port = port;
	}

	/**
	 * Each segment is URL-encoded, so ("a b", "c") gives "/a+b/c".
	 */
	public HttpClientRequest setPath(String... segments) {
		path = Arrays.stream(segments).map(WebUtil::urlEncode).collect(Collectors.joining("/", "/", ""));
		return this;
	}

	public <T> HttpClientRequest setHeader(HttpHeaderKey<T> key, T value) {
		headers.setHeader(key, value);
		return this;
	}

	/**
	 * Adds a connection setting, such as a timeout or certificate support, or the payload.
	 */
	public HttpClientRequest include(Object setting) {
		included.add(setting);
		return this;
	}

	public <R extends HttpClientResponse> R submit(ActorContext ctx, HttpClientResponseFactory<R> factory)
	throws HttpClientException {
		return factory.submitRequest(ctx, this);
	}

	public MultiPartName id() {
		return id;
	}

	public HttpMethod method() {
		return method;
	}

	public String getPath() {
		return path;
	}

	/**
	 * This stand-in's requests carry no query parameters, so the query string is always empty.
	 */
	public String canonicalQueryString(boolean encode) {
		return "";
	}

	public NettyHttpHeaders headers() {
		return headers;
	}

	public <T> T tryGetConnectionGenerator(Class<T> cls) {
		return included.stream().filter(cls::isInstance).map(cls::cast).findFirst().orElse(null);
	}

	public HttpClientPayloadProvider tryGetPayloadProvider() {
		return tryGetConnectionGenerator(HttpClientPayloadProvider.class);
	}

	public URL toUrl() throws MalformedURLException {
		return new URL(protocol.protocolName(), host, port, path);
	}

	@Override
	public String toString() {
		return method.methodName() + " " + protocol.protocolName() + "://" + host + ":" + port + path;
	}
}
