/*
 * Stand-in for the maker's core library: a key for a value of a given type.
 */
package com.alvefen.core.type.typedkey;

import com.alvefen.core.type.Type;

public final class TypedValueKey<K, V> {
	private final K key;
	private final Type<V> type;

	private TypedValueKey(K key, Type<V> type) {
		this.key = key;
		this.type = type;
	}

	public static <V> TypedValueKey<String, V> valueOf(String key, Type<V> type) {
		return new TypedValueKey<>(key, type);
	}

	public K key() {
		return key;
	}

	@Override
	public String toString() {
		return key + ":" + type;
	}
}
