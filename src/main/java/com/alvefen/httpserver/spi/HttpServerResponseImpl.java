/*
 * Sends one HTTP/1.1 response over a Netty channel context: the response head goes out when a
 * writer is opened or at close, body buffers follow as content frames, and close ends the exchange
 * with a last-content frame. After the head is sent the header map is emptied, so headers added
 * later are sent as trailers on close when chunked. With sync on, the head and last-content writes
 * block until Netty finishes them.
 */
package com.alvefen.httpserver.spi;

import com.alvefen.core.io.MimeType;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.httpserver.io.HttpByteWriter;
import com.alvefen.httpserver.io.HttpTextWriter;
import com.alvefen.httpserver.io.netty.NettyByteWriter;
import com.alvefen.httpserver.io.netty.NettyHttpTextWriter;
import com.alvefen.httpserver.io.netty.NettyHttpWriterSpi;
import com.alvefen.support.http.HttpStatus;
import com.alvefen.support.http.header.HttpHeaderKey;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.DefaultLastHttpContent;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class HttpServerResponseImpl extends HttpServerResponse implements AutoCloseable {
	private final @NonNull HttpServiceSpi handlerSpi;
	private final @NonNull ChannelHandlerContext chHandlerCtx;


	public HttpServerResponseImpl(
			@NonNull HttpServiceSpi handlerSpi,
			@NonNull ChannelHandlerContext chHandlerCtx) {
		this.handlerSpi = handlerSpi;
		this.headers = new DefaultHttpHeaders(true);
		this.chHandlerCtx = chHandlerCtx;
	}

	@Override
	public boolean isOpen() {
		// Open only while not closed locally and the underlying channel is still active.
		return !closed
				&& chHandlerCtx.channel().isActive();
	}

	@Override
	public @NonNull HttpByteWriter openOutputStream() {
		assert !headerSent;
		assert !payloadSent;
		assertOpen();
		// Passing true means an unset status becomes 200 rather than 204.
		this.transmitHeader(true);
		headers.clear();
		var spi = new NettyHttpWriterSpi() {
			@Override
			@SideEffectFree
			public String toString() {
				return "HttpServerResponseImpl.NettySpi[" + chHandlerCtx + "]";
			}

			@Override
			public @NonNull ChannelFuture writePayload(@NonNull ByteBuf buf) {
				// writerIndex is the number of bytes filled into the buffer, so a buffer holding
				// 100 bytes adds 100. Each buffer is flushed as its own content frame.
				payloadLength += buf.writerIndex();
				return chHandlerCtx.writeAndFlush(new DefaultHttpContent(buf));
			}

			@Override
			public boolean isOpen() {return HttpServerResponseImpl.this.isOpen();}

			@Override
			public void close() { }
		};
		return new NettyByteWriter(spi,bufferSize,sync);
	}

	/**
	 * Maps the status for Netty. An explicit status uses its code, plus the custom message as
	 * reason phrase when one is set. If no status is set, the result is 200 OK when content
	 * follows and 204 No Content otherwise.
	 */
	@NonNull HttpResponseStatus responseStatus(boolean expectingContent) {
		@NonNull HttpStatus status = this.status;
		@Nullable String responseMessage = this.responseMessage;
		if (status != HttpStatus.StandardHttpStatus.unknown) {
			if (responseMessage != null)
				return new HttpResponseStatus(status.code().shortValue(),responseMessage);
			return HttpResponseStatus.valueOf(status.code().shortValue());
		}
		if (expectingContent) return HttpResponseStatus.OK;
		return HttpResponseStatus.NO_CONTENT;
	}

	@Override
	protected void transmitHeader(boolean contentExpected) {
		assert !headerSent;
		var rawResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1,responseStatus(contentExpected),headers.copy());
		// Marks the head with chunked Transfer-Encoding so the body can stream without a known
		// length.
		if (chunked)
			HttpUtil.setTransferEncodingChunked(rawResponse,true);
		var cf = chHandlerCtx.writeAndFlush(rawResponse);
		headerSent = true;
		if (sync)
			cf.awaitUninterruptibly();
		// The response holds a copy, since it may be encoded later on the event loop; clearing the
		// map makes anything added afterwards count as trailers.
		headers.clear();
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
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
	public void close() {
		// A response whose channel is already gone is left untouched, and closed is not set.
		if (isOpen()) {
			if (!headerSent) {
				// No body was opened, so the head goes out with contentExpected false, giving 204
				// if no status was set.
				transmitHeader(false);
			}
			if (!payloadSent) {
				ChannelFuture cf;
				if (chunked)
					if (headers.isEmpty()) {
						cf = chHandlerCtx.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
					} else {
						var lastContent = new DefaultLastHttpContent();
						lastContent.trailingHeaders().add(headers);
						cf = chHandlerCtx.writeAndFlush(lastContent);
					} else {
					cf = chHandlerCtx.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
					// Without chunked framing the connection is closed after the last write, which
					// marks the end of the body.
					cf.addListener(ChannelFutureListener.CLOSE);
				}
				payloadSent = true;
				if (sync)
					cf.awaitUninterruptibly();
			}
			closed = true;
		}
	}

	@Override
	public @NonNull HttpTextWriter openWriter(@NonNull MimeType mimeType, boolean writeHeader) {
		assert !headerSent;
		assert !payloadSent;
		assertOpen();
		if (writeHeader) {
			// Content-Type must be added before transmitHeader, since the map is copied into the
			// head there.
			addHeader(HttpHeaderKey.contentType, mimeType.mimeType());
		}
		this.transmitHeader(true);
		headers.clear();
		var spi = new NettyHttpWriterSpi() {

			@Override
			public @NonNull ChannelFuture writePayload(@NonNull ByteBuf buf) {
				payloadLength += buf.writerIndex();
				return chHandlerCtx.writeAndFlush(new DefaultHttpContent(buf));
			}

			@Override
			public boolean isOpen() {return HttpServerResponseImpl.this.isOpen();}

			@Override
			public void close() { }

		};
		// The text writer gets the handler context, the MIME type and the same byte-counting sink
		// as openOutputStream.
		return new NettyHttpTextWriter(handlerSpi.ctx(),mimeType,spi,bufferSize,sync);
	}

}
