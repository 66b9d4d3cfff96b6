/*
 * Stand-in for the maker's core library: the value an attribute starts with in a new entity.
 */
package com.alvefen.core.entity.handler;

public final class InitialValue {
	private final Object value;

	public InitialValue(Object value) {
		this.value = value;
	}

	public Object value() {
		return value;
	}
}
