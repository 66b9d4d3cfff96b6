/*
 * Common contract for typed HTTP values that each have a string key and an optional value.
 */
package com.alvefen.httpserver.value;

import com.alvefen.core.type.Typed;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@SuppressWarnings("type.argument")
public interface HttpValue extends Typed<HttpValue>{
	public @NonNull String key();
	public @Nullable Object value();
	
	@SuppressWarnings({"argument","return","nulls"})
	public default boolean doesKeyMatch(@NonNull String key) {
		// Case-insensitive compare, so "Accept" matches "accept".
		return String.CASE_INSENSITIVE_ORDER.compare(key(),key) == 0;
	}
}
