/*
 * Stand-in for the maker's core library: reads bytes one at a time.
 */
package com.alvefen.core.data.int8;

public interface ByteReader {
	/**
	 * The next byte as 0 to 255, or -1 at the end.
	 */
	int read();
}
