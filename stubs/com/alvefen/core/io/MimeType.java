/*
 * Stand-in for the maker's core library: a MIME type, with or without a character set.
 */
package com.alvefen.core.io;

import java.nio.charset.Charset;

public class MimeType {
	private final String mimeType;

	public MimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String mimeType() {
		return mimeType;
	}

	public MimeType withCharSet(Charset charset) {
		return new MimeType(mimeType + "; charset=" + charset.name());
	}

	@Override
	public String toString() {
		return mimeType;
	}
}
