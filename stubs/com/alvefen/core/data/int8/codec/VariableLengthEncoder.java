/*
 * Stand-in for the maker's core library: writes a whole number in seven-bit groups, lowest
 * first, with the high bit set on every byte but the last.
 */
package com.alvefen.core.data.int8.codec;

import java.io.ByteArrayOutputStream;

public final class VariableLengthEncoder implements Codec<Long> {
	public static final VariableLengthEncoder codec = new VariableLengthEncoder();

	private VariableLengthEncoder() {
	}

	@Override
	public byte[] encode(Long value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long rest = value;
		while ((rest & ~0x7fL) != 0) {
			out.write((int)(rest & 0x7f) | 0x80);
			rest >>>= 7;
		}
		out.write((int)rest);
		return out.toByteArray();
	}
}
