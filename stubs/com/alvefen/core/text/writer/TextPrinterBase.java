/*
 * Stand-in for the maker's core library: prints text and message templates through the hooks of
 * a subclass. A "\n" inside text goes to writeNewline, any other control character to
 * writeControlChars, and each printed line ends with writeEndOfLine.
 */
package com.alvefen.core.text.writer;

import com.alvefen.core.io.MimeType;
import com.alvefen.core.lang.detail.MutableDetails;
import com.alvefen.core.system.ActorContext;

import java.nio.charset.StandardCharsets;

public abstract class TextPrinterBase {
	protected final ActorContext ctx;
	protected final MimeType mimeType;

	protected TextPrinterBase(ActorContext ctx, MimeType mimeType) {
		this.ctx = ctx;
		this.mimeType = mimeType;
	}

	protected abstract void writeRaw(String chars);

	protected abstract void writeNewline();

	protected abstract void writeControlChars(byte[] data, int offset, int len);

	protected abstract void writeEndOfLine();

	public void print(String text) {
		int start = 0;
		for (int idx = 0; idx < text.length(); idx++) {
			char c = text.charAt(idx);
			if (c < 0x20 && c != '\t') {
				if (idx > start)
					writeRaw(text.substring(start, idx));
				if (c == '\n') {
					writeNewline();
				} else {
					byte[] data = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
					writeControlChars(data, 0, data.length);
				}
				start = idx + 1;
			}
		}
		if (start < text.length())
			writeRaw(text.substring(start));
	}

	public void println(String text) {
		print(text);
		writeEndOfLine();
	}

	public void printfln(String template, Object... args) {
		println(new MutableDetails<>().format(template, args));
	}

	public <W> W open(TextPrinterWriterFactory<W> factory) {
		return factory.open(this);
	}

	public <W> W format(TextPrinterWriterFactory<W> factory) {
		return open(factory);
	}
}
