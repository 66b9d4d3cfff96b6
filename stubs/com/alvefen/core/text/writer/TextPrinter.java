/*
 * Stand-in for the maker's core library: builds the one-line description of an object, such as
 * "Name[key=value, value]".
 */
package com.alvefen.core.text.writer;

import java.util.StringJoiner;

public final class TextPrinter {
	private final StringJoiner text;

	private TextPrinter(String name) {
		text = new StringJoiner(", ", name + "[", "]");
	}

	public static TextPrinter forClass(Class<?> cls) {
		return new TextPrinter(cls.getSimpleName());
	}

	public TextPrinter printKeyValueLine(Object key, Object value) {
		text.add(key + "=" + value);
		return this;
	}

	public TextPrinter printValueLine(Object value) {
		text.add(String.valueOf(value));
		return this;
	}

	public TextPrinter done() {
		return this;
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
