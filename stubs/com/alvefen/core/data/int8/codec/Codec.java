/*
 * Stand-in for the maker's core library: turns a value into bytes, as a digest reads it.
 */
package com.alvefen.core.data.int8.codec;

public interface Codec<T> {
	byte[] encode(T value);
}
