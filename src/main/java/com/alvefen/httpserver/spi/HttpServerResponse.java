/*
 * Holds the mutable state of one HTTP response (status, optional reason phrase, a header map, and
 * flags for whether the header and payload have gone out) and exposes it through chainable
 * setters. Header mutators check, by assertion, that the response is not closed and that either
 * the header is still unsent or chunked encoding is on, so later additions can still be carried as
 * trailers. Encoding and sync choices must be made before a writer is opened. Opening a writer
 * starts the body, and subclasses supply transmission, open-state checks and close.
 */
package com.alvefen.httpserver.spi;

import com.alvefen.core.io.CommonMimeType;
import com.alvefen.core.io.MimeType;
import com.alvefen.core.text.json.JsonWriter;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.httpserver.io.HttpByteWriter;
import com.alvefen.httpserver.io.HttpTextWriter;
import com.alvefen.httpserver.lang.ClientClosedException;
import com.alvefen.support.http.HttpStatus;
import com.alvefen.support.http.header.HttpHeaderKey;
import com.alvefen.support.http.header.HttpHeaderWriter;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;

import java.nio.charset.StandardCharsets;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public abstract class HttpServerResponse implements AutoCloseable, HttpHeaderWriter<HttpServerResponse> {
	public static final @NonNull MimeType htmlMimeType =
		CommonMimeType.html.withCharSet(StandardCharsets.UTF_8);
	public static final @NonNull MimeType jsonMimeType =
		CommonMimeType.json.withCharSet(StandardCharsets.UTF_8);

	/**
	 * The unknown status marks that no status has been chosen yet; doReset restores it.
	 */
	protected @NonNull HttpStatus status = HttpStatus.StandardHttpStatus.unknown;
	protected @Nullable String responseMessage;

	protected @NonNull HttpHeaders headers;

	/**
	 * Running count of payload bytes written; cleared by doReset and reported by payloadLength()
	 * and toString.
	 */
	protected long payloadLength;
	boolean headerSent = false;
	boolean payloadSent = false;
	boolean closed = false;
	boolean sync = false;
	/**
	 * Chunked is the default, and while it is on the header mutators still accept changes after
	 * the header has been sent.
	 */
	boolean chunked = true;
	/**
	 * Buffer size in bytes handed to writers that subclasses create.
	 */
	protected int bufferSize = 16384;

	public HttpServerResponse() {
		this.headers = new DefaultHttpHeaders(true);
	}

	/**
	 * Restores status, message, length, headers and the sent flags, but leaves closed, sync and
	 * bufferSize as they are.
	 */
	protected void doReset() {
		status = HttpStatus.StandardHttpStatus.unknown;
		responseMessage = null;
		payloadLength = 0;
		headers.clear();
		headerSent = false;
		payloadSent = false;
		chunked = true;
	}

	/**
	 * Only a response whose header has not yet been transmitted can start over. Once the header is
	 * out this returns false and changes nothing.
	 */
	public boolean tryReset() {
		if (headerSent) {
			return false;
		} else {
			doReset();
			return true;
		}
	}

	public @NonNull HttpServerResponse setResponse(@NonNull HttpStatus status) {
		this.status = status;
		responseMessage = null;
		return this;
	}

	/**
	 * A null message leaves no custom reason phrase, the same as the single-argument form.
	 */
	public @NonNull HttpServerResponse setResponse(@NonNull HttpStatus status, @Nullable String responseMessage) {
		this.status = status;
		this.responseMessage = responseMessage;
		return this;
	}

	public long payloadLength() {
		return payloadLength;
	}

	public @NonNull HttpStatus status() {
		return status;
	}

	/**
	 * Uses add rather than set so several cookies each get their own Set-Cookie header. Unlike the
	 * raw mutators, this skips the closed and header-sent assertions.
	 */
	public @NonNull HttpServerResponse addCookie(@NonNull Cookie cookie) {
		headers.add("Set-Cookie", ServerCookieEncoder.STRICT.encode(cookie));
		return this;
	}

	@Override
	public <@NonNull T_Value> @NonNull HttpServerResponse addHeader(
			@NonNull HttpHeaderKey<T_Value> key,
			@NonNull T_Value value) {
		// The typed key turns the value into its raw string, so the raw method's assertions apply
		// here too.
		return addRawHeader(key.valueKey(), key.toRawHeader(value));
	}

	@Override
	public <@NonNull T_Value> @NonNull HttpServerResponse setHeader(@NonNull HttpHeaderKey<T_Value> key,
			@NonNull T_Value value) {
		// Routes through setRawHeader, which removes the key instead of setting it when handed
		// null.
		return setRawHeader(key.valueKey(), key.toRawHeader(value));
	}

	public boolean hasHeaders() {
		return !headers.isEmpty();
	}

	@Override
	public @NonNull HttpServerResponse removeHeader(@NonNull String key) {
		// No state assertions here, so removal is allowed even after close.
		headers.remove(key);
		return this;
	}

	@Override
	public @NonNull HttpServerResponse setHeader(@NonNull String key, @NonNull String value) {
		assert !closed : "Reponse already closed";
		// Allowed after the header is sent only in chunked mode. These checks run only when
		// assertions are enabled.
		assert !headerSent || chunked : "Cannot set header after payload writing has begun with " + this;
		headers.set(key, value);
		return this;
	}

	@Override
	public @NonNull HttpServerResponse addHeader(@NonNull String key, @NonNull String value) {
		assert !closed : "Reponse already closed";
		assert !headerSent || chunked : "Cannot set header after payload writing has begun with " + this;
		headers.add(key, value);
		return this;
	}

	@Deprecated
	public @NonNull HttpServerResponse setRawHeader(@NonNull String key, @Nullable String value) {
		assert !closed : "Reponse already closed";
		assert !headerSent || chunked : "Cannot set header after payload writing has begun with " + this;
		if (value != null) {
			headers.set(key, value);
		} else {
			headers.remove(key);
		}
		return this;
	}

	public @NonNull HttpServerResponse addRawHeader(@NonNull String key, @NonNull String value) {
		assert !closed : "Reponse already closed";
		assert !headerSent || chunked : "Cannot set header after payload writing has begun with " + this;
		headers.add(key, value);
		return this;
	}

	public abstract boolean isOpen();

	/**
	 * Turns a closed response or lost client into a ClientClosedException for callers that must
	 * stop writing.
	 */
	public void assertOpen() throws ClientClosedException {
		if (!isOpen()) throw new ClientClosedException();
	}

	/**
	 * Must be chosen before the header or any payload is sent, because transmission reads this
	 * flag.
	 */
	public @NonNull HttpServerResponse useChunkedEncoding(boolean chunked) {
		assert !headerSent;
		assert !payloadSent;
		assertOpen();
		this.chunked = chunked;
		return this;
	}

	public @NonNull HttpServerResponse useSyncBuffers(boolean sync) {
		assert !headerSent;
		assert !payloadSent;
		assertOpen();
		this.sync = sync;
		return this;
	}

	public final @NonNull HttpTextWriter openWriter() {
		// Plain text, with no Content-Type header added by the writer call itself.
		return openWriter(CommonMimeType.plain,false);
	}
	public abstract @NonNull HttpTextWriter openWriter(@NonNull MimeType mimeType,boolean writeHeader);
	public @NonNull HttpTextValueWriter openJsonWriter() {
		// Passes true so the JSON UTF-8 content type is written as a header, then wraps the text
		// writer for JSON object output.
		return new HttpTextValueWriter(openWriter(jsonMimeType,true),JsonWriter.jsonObject());
	}
	public abstract @NonNull HttpByteWriter openOutputStream();

	/**
	 * contentExpected tells the implementation whether a body follows, which may affect the status
	 * sent when none was set.
	 */
	protected abstract void transmitHeader(boolean contentExpected);

	public boolean isSync() {
		return sync;
	}

	public boolean isChunked() {
		return chunked;
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		// Calls the abstract isOpen, so the output reflects the subclass's live connection state.
		return TextPrinter.forClass(getClass())
				.printKeyValueLine("status",status)
				.printKeyValueLine("hdrSent", headerSent)
				.printKeyValueLine("closed", closed)
				.printKeyValueLine("open",isOpen())
				.printKeyValueLine("chunked", chunked)
				.printKeyValueLine("sync", sync)
				.printKeyValueLine("written",payloadLength)
				.done()
				.toString();
	}

	@Override
	public abstract void close();
}
