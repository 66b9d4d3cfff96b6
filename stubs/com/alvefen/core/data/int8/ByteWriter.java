/*
 * Stand-in for the maker's core library: a sink for bytes.
 */
package com.alvefen.core.data.int8;

public interface ByteWriter extends AutoCloseable {
	void write(byte b);

	void write(byte[] b);

	void write(byte[] b, int off, int len);

	default void write(ByteArray data) {
		write(data.toArray());
	}

	void flush();

	@Override
	void close();
}
