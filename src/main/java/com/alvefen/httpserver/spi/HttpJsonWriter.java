/*
 * Wraps an HTTP text writer so that values written through the TextValueWriter methods go to a
 * JSON formatter built on it, and closes both together.
 */
package com.alvefen.httpserver.spi;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.TextValueWriter;
import com.alvefen.core.text.json.JsonWriter;
import com.alvefen.httpserver.io.HttpTextWriter;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class HttpJsonWriter
implements TextValueWriter, AutoCloseable {

	private final @NonNull HttpTextWriter httpWriter;
	private final @NonNull TextValueWriter json;
	public HttpJsonWriter(@NonNull HttpTextWriter httpWriter) {
		super();
		this.httpWriter = httpWriter;
		// The formatter comes from the HTTP writer's format call, so JSON output is written into
		// that writer's stream.
		this.json = httpWriter.format(JsonWriter.jsonObject());
	}

	/**
	 * Flushes the HTTP writer directly, not through the JSON formatter.
	 */
	public void flush() {
		httpWriter.flush();
	}

	@Override
	public @NonNull TextValueWriter writeArray() {
		return json.writeArray();
	}

	@Override
	public @NonNull TextValueWriter writeArray(@NonNull String key) {
		return json.writeArray(key);
	}

	@Override
	public void writeKeyValue(@NonNull ActorContext ctx, @Nullable Object key, @Nullable Object value) {
		json.writeKeyValue(ctx, key, value);
	}

	@Override
	public @NonNull TextValueWriter writeObject() {
		return json.writeObject();
	}

	@Override
	public @NonNull TextValueWriter writeObject(@NonNull String key) {
		return json.writeObject(key);
	}

	@Override
	public void writeValue(@NonNull ActorContext ctx, @Nullable Object value) {
		json.writeValue(ctx, value);
	}

	@Override
	public void close() {
		// The formatter is closed first, so anything it writes on closing reaches the HTTP writer
		// while that is still open.
		json.close();
		httpWriter.close();
	}

}
