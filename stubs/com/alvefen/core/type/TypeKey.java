/*
 * Stand-in for the maker's core library: the key that identifies a type.
 */
package com.alvefen.core.type;

import com.alvefen.core.crypto.digest.DigestWriter;

public interface TypeKey<T> {
	void digest(DigestWriter digest);
}
