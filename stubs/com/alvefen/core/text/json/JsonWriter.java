/*
 * Stand-in for the maker's core library: writes one JSON object through a text printer. Keys
 * are strings, names or, inside arrays, null; strings are escaped, booleans and numbers bare,
 * and any other value is written as its string.
 */
package com.alvefen.core.text.json;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.TextValueWriter;
import com.alvefen.core.text.writer.TextPrinterBase;
import com.alvefen.core.text.writer.TextPrinterStream;
import com.alvefen.core.text.writer.TextPrinterWriterFactory;

public final class JsonWriter implements TextValueWriter {
	private final TextPrinterBase printer;
	private final JsonWriter parent;
	private final char close;
	private boolean first = true;
	private boolean closed = false;

	private JsonWriter(TextPrinterBase printer, JsonWriter parent, char open, char close) {
		this.printer = printer;
		this.parent = parent;
		this.close = close;
		printer.print(String.valueOf(open));
	}

	public static TextPrinterWriterFactory<JsonWriter> jsonObject() {
		return printer -> new JsonWriter(printer, null, '{', '}');
	}

	private void writeKey(Object key) {
		printer.print(first ? "" : ",");
		first = false;
		if (key != null)
			printer.print(quote(key.toString()) + ":");
	}

	private static String quote(String text) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			switch (c) {
			case '"' -> sb.append("\\\"");
			case '\\' -> sb.append("\\\\");
			case '\n' -> sb.append("\\n");
			case '\r' -> sb.append("\\r");
			case '\t' -> sb.append("\\t");
			default -> {
				if (c < 0x20)
					sb.append(String.format("\\u%04x", (int)c));
				else
					sb.append(c);
			}
			}
		}
		return sb.append('"').toString();
	}

	private static String toJson(Object value) {
		if (value == null || value instanceof Boolean || value instanceof Number)
			return String.valueOf(value);
		return quote(value.toString());
	}

	@Override
	public TextValueWriter writeObject() {
		return writeObject(null);
	}

	@Override
	public TextValueWriter writeObject(String key) {
		writeKey(key);
		return new JsonWriter(printer, this, '{', '}');
	}

	@Override
	public TextValueWriter writeArray() {
		return writeArray(null);
	}

	@Override
	public TextValueWriter writeArray(String key) {
		writeKey(key);
		return new JsonWriter(printer, this, '[', ']');
	}

	@Override
	public void writeKeyValue(ActorContext ctx, Object key, Object value) {
		writeKey(key);
		printer.print(toJson(value));
	}

	@Override
	public void writeValue(ActorContext ctx, Object value) {
		writeKeyValue(ctx, null, value);
	}

	@Override
	public void flush() {
		if (printer instanceof TextPrinterStream stream)
			stream.flush();
	}

	/**
	 * The outermost object ends its line.
	 */
	@Override
	public void close() {
		if (!closed) {
			closed = true;
			if (parent == null)
				printer.println(String.valueOf(close));
			else
				printer.print(String.valueOf(close));
		}
	}
}
