/*
 * Stand-in for the maker's core library: an immutable key and value.
 */
package com.alvefen.core.lang;

public final class KeyValuePair<K, V> {
	private final K key;
	private final V value;

	private KeyValuePair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public static <K, V> KeyValuePair<K, V> of(K key, V value) {
		return new KeyValuePair<>(key, value);
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}
}
