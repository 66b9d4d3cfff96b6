/*
 * Server message type, with a functional handler that takes one and returns a boolean.
 */
package com.alvefen.httpserver;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface HttpServerMessage {

	@FunctionalInterface
	public static interface HttpServerMessageHandler {
		public boolean handleMessage(@NonNull HttpServerMessage msg);
	}
}
