/*
 * Stand-in for the maker's core library: writes a structure of objects, arrays and values.
 * Closing a nested writer ends its object or array.
 */
package com.alvefen.core.text;

import com.alvefen.core.system.ActorContext;

public interface TextValueWriter extends AutoCloseable {
	TextValueWriter writeObject();

	TextValueWriter writeObject(String key);

	TextValueWriter writeArray();

	TextValueWriter writeArray(String key);

	void writeKeyValue(ActorContext ctx, Object key, Object value);

	void writeValue(ActorContext ctx, Object value);

	void flush();

	@Override
	void close();

	/**
	 * Formats that carry no documentation ignore it.
	 */
	default void setDocumentation(String doc) {
	}
}
