/*
 * Stand-in for the maker's core library: reads a byte array from its start.
 */
package com.alvefen.core.data.int8.array;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;

public class ByteArrayReaderImpl implements ByteReader {
	private final ByteArray data;
	private int offset = 0;

	public ByteArrayReaderImpl(ByteArray data) {
		this.data = data;
	}

	@Override
	public int read() {
		if (offset >= data.size())
			return -1;
		byte[] one = new byte[1];
		data.write(offset++, one, 0, 1);
		return one[0] & 0xff;
	}
}
