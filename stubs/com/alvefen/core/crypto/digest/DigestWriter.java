/*
 * Stand-in for the maker's core library: takes the values that make up a digest.
 */
package com.alvefen.core.crypto.digest;

import com.alvefen.core.data.int8.codec.Codec;

public interface DigestWriter {
	<T> void write(Codec<T> codec, T value);
}
