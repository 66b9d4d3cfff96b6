/*
 * Stand-in for the maker's core library: a text printer that is flushed and closed.
 */
package com.alvefen.core.text.writer;

public interface TextPrinterStream extends AutoCloseable {
	void flush();

	@Override
	void close();
}
