/*
 * Stand-in for the maker's core library: a readable run of bytes.
 */
package com.alvefen.core.data.int8;

import com.alvefen.core.data.int8.array.ImmutableByteArray;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.type.JavaType;

public interface ByteArray {
	JavaType<ByteArray> rawType = JavaType.forClass(ByteArray.class);

	int size();

	/**
	 * A copy that stays valid once the bytes behind this array are released.
	 */
	ByteArray toStableForm();

	void write(int offset, byte[] buffer, int bufferOffset, int len);

	default byte[] toArray() {
		byte[] data = new byte[size()];
		write(0, data, 0, data.length);
		return data;
	}

	default String read(TextCodec codec) {
		return codec.decode(toArray());
	}

	static ByteArray valueOf(TextCodec codec, String text) {
		return new ImmutableByteArray(codec.encode(text));
	}
}
