/*
 * Stand-in for the maker's core library: turns text into bytes and back in one character set.
 */
package com.alvefen.core.data.int8.codec;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class TextCodec implements Codec<String> {
	public static final TextCodec utf8 = new TextCodec(StandardCharsets.UTF_8);

	private final Charset charset;

	private TextCodec(Charset charset) {
		this.charset = charset;
	}

	@Override
	public byte[] encode(String text) {
		return text.getBytes(charset);
	}

	public String decode(byte[] data) {
		return new String(data, charset);
	}
}
