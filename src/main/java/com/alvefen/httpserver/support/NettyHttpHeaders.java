/*
 * Adapts a Netty HttpHeaders object to the program's header reader and writer interfaces by
 * forwarding each call to it. The constructor keeps the given object rather than copying it, so
 * writes through this adapter change those Netty headers. Writer methods return this so calls can
 * be chained.
 */
package com.alvefen.httpserver.support;

import com.alvefen.support.http.header.HttpHeaderReader;
import com.alvefen.support.http.header.HttpHeaderWriter;

import io.netty.handler.codec.http.EmptyHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NettyHttpHeaders implements HttpHeaderReader,HttpHeaderWriter<NettyHttpHeaders> {
	
	private final @NonNull HttpHeaders nettyHeaders;
	
	public NettyHttpHeaders() {
		// Wraps Netty's shared empty, read-only headers. Such an adapter suits reading only, and
		// Netty rejects set and add on it.
		this.nettyHeaders = EmptyHttpHeaders.INSTANCE;
	}
	
	public NettyHttpHeaders(@NonNull HttpHeaders nettyHeaders) {
		this.nettyHeaders = nettyHeaders;
	}

	@Override
	public @NonNull NettyHttpHeaders setHeader(@NonNull String headerName, @NonNull String headerValue) {
		nettyHeaders.set(headerName, headerValue);
		return this;
	}
	
	@Override
	public @NonNull NettyHttpHeaders addHeader(@NonNull String headerName, @NonNull String headerValue) {
		nettyHeaders.add(headerName, headerValue);
		return this;
	}

	public boolean hasHeaders() {
		return !nettyHeaders.isEmpty();
	}

	public boolean hasHeader(@NonNull String name) {
		return nettyHeaders.contains(name);
	}
	
	public @NonNull Iterable<Map.@NonNull Entry<@NonNull String,@NonNull List<@NonNull String>>> rawHeaders() {
		// LinkedHashMap keeps the order in which Netty lists header names. For example, "Accept"
		// added with "a" and then "b" yields one entry: Accept mapped to [a, b].
		@NonNull LinkedHashMap<String, @NonNull List<@NonNull String>> results = new LinkedHashMap<>();
		for (@NonNull String key : nettyHeaders.names())
			results.put(key, nettyHeaders.getAll(key));
		return results.entrySet();
	}

	public @Nullable String tryGetRawHeader(@NonNull String name) {
		// Gives one value for the name, or null when the header is absent.
		return nettyHeaders.get(name);
	}
	
	public @Nullable List<@NonNull String> tryGetRawHeaders(@NonNull String name) {
		// Collects every value for the name as a list, for headers that repeat.
		return nettyHeaders.getAllAsString(name);
	}

	@Override
	public @NonNull NettyHttpHeaders removeHeader(@NonNull String headerName) {
		nettyHeaders.remove(headerName);
		return this;
	}



}
