/*
 * Callback that applies one piece of setup, such as TLS, to an HttpServerFactory.
 */
package com.alvefen.httpserver.support;

import com.alvefen.httpserver.HttpServerFactory;

import org.checkerframework.checker.nullness.qual.NonNull;

@FunctionalInterface
public interface HttpServerBuilder {
	public void build(@NonNull HttpServerFactory builder);
}
