/*
 * Wraps an HttpTextWriter as a TextValueWriter. The constructor opens an inner structured writer
 * on the HTTP output using the given factory, and every write, flush and documentation call is
 * passed to that inner writer unchanged. Nested writers from writeArray and writeObject come
 * directly from the inner writer. Close shuts the inner writer first and then the HTTP writer, so
 * structured output is finished before the HTTP stream ends.
 */
package com.alvefen.httpserver.spi;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.TextValueWriter;
import com.alvefen.core.text.writer.TextPrinterWriterFactory;
import com.alvefen.httpserver.io.HttpTextWriter;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class HttpTextValueWriter implements TextValueWriter {
	private final @NonNull HttpTextWriter httpWriter;
	private final @NonNull TextValueWriter textValueWriter;
	
	public HttpTextValueWriter(@NonNull HttpTextWriter httpWriter,@NonNull TextPrinterWriterFactory<? extends TextValueWriter> factory) {
		this.httpWriter = httpWriter;
		// This object owns the opened writer and releases it in close.
		this.textValueWriter = httpWriter.open(factory);
	}
	
	@Override
	public void flush() {
		textValueWriter.flush();
	}

	@Override
	public void setDocumentation(@Nullable String doc) {
		textValueWriter.setDocumentation(doc);
	}

	@Override
	public @NonNull TextValueWriter writeArray() {
		return textValueWriter.writeArray();
	}

	@Override
	public @NonNull TextValueWriter writeArray(@NonNull String key) {
		return textValueWriter.writeArray(key);
	}

	@Override
	public void writeKeyValue(@NonNull ActorContext ctx, @Nullable Object key, @Nullable Object value) {
		textValueWriter.writeKeyValue(ctx, key, value);		
	}

	@Override
	public @NonNull TextValueWriter writeObject() {
		return textValueWriter.writeObject();
	}

	@Override
	public @NonNull TextValueWriter writeObject(@NonNull String key) {
		return textValueWriter.writeObject(key);
	}

	@Override
	public void writeValue(@NonNull ActorContext ctx, @Nullable Object value) {
		textValueWriter.writeValue(ctx, value);		
	}

	@Override
	public void close() {
		textValueWriter.close();
		httpWriter.close();		
	}

}
