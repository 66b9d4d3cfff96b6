/*
 * Stand-in for the maker's core library: a byte array that never changes.
 */
package com.alvefen.core.data.int8.array;

import com.alvefen.core.data.InsufficientDataRemaining;
import com.alvefen.core.data.int8.ByteArray;

public final class ImmutableByteArray implements ByteArray {
	private final byte[] data;

	public ImmutableByteArray(byte[] data) {
		this.data = data.clone();
	}

	@Override
	public int size() {
		return data.length;
	}

	@Override
	public ImmutableByteArray toStableForm() {
		return this;
	}

	@Override
	public void write(int offset, byte[] buffer, int bufferOffset, int len) {
		if (offset < 0 || offset + len > data.length)
			throw new InsufficientDataRemaining("ImmutableByteArray", offset, len, data.length - offset);
		System.arraycopy(data, offset, buffer, bufferOffset, len);
	}
}
