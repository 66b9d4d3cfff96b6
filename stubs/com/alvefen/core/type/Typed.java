/*
 * Stand-in for the maker's core library: a value that knows its type.
 */
package com.alvefen.core.type;

public interface Typed<T> {
	Type<? extends T> type();
}
