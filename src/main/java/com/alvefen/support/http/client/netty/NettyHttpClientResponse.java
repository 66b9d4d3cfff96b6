/*
 * Sends one HTTP/1.1 request over a Netty channel and exposes the response while it arrives. The
 * constructor builds a pipeline, connects synchronously and writes the request line and headers.
 * Body bytes then go through openOutputStream, and the request ends with an empty last-content
 * marker. The inner Handler runs on the event loop: it stores status and headers, feeds body bytes
 * to a blocking reader and publishes each state to the event source. Callers block on that source
 * through waitForContent and waitForDone, and close ends the request body if needed, waits for
 * completion and closes the channel.
 */
package com.alvefen.support.http.client.netty;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.data.int8.stream.ByteArrayListReader;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.sync.SyncException;
import com.alvefen.core.lang.sync.monitor.LatestEventSource;
import com.alvefen.core.lang.sync.monitor.SaEventConsumer;
import com.alvefen.core.log.Logger;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.StringUtil;
import com.alvefen.httpserver.io.netty.NettyByteBufByteArray;
import com.alvefen.httpserver.io.netty.NettyByteWriter;
import com.alvefen.httpserver.io.netty.NettyHttpWriterSpi;
import com.alvefen.httpserver.support.NettyHttpHeaders;
import com.alvefen.support.http.HttpProtocol;
import com.alvefen.support.http.HttpStatus;
import com.alvefen.support.http.client.HttpClientException;
import com.alvefen.support.http.client.HttpClientRequest;
import com.alvefen.support.http.client.HttpClientResponse;
import com.alvefen.support.http.client.support.ClientTimeoutSupport;
import com.alvefen.support.http.client.support.HttpsCertificateSupport;
import com.alvefen.support.http.header.HttpHeaderKey;
import com.alvefen.support.http.header.HttpHeaderReader;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.PrematureChannelClosureException;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class NettyHttpClientResponse implements HttpClientResponse {
	/**
	 * States are published roughly in this order; receivingContent is published again for every
	 * content message, and complete is also published when the handler sees an exception.
	 */
	public enum ResponseState {
		requestSent,
		receivingHeader,
		receivingContent,
		complete;
	}

	public final static @NonNull Logger logger = Logger.valueOf(NettyHttpClientResponse.class);

	private final @NonNull LatestEventSource<ResponseState> eventSource;
	private final @NonNull SaEventConsumer<ResponseState> eventMonitor;
	/**
	 * Stays unknown until the response header message is processed, and hasStatus tests against
	 * exactly this value.
	 */
	private @NonNull HttpStatus status = HttpStatus.StandardHttpStatus.unknown;
	private @Nullable String responseMessage;


	private final @NonNull Channel ch;
	/**
	 * When null, 8192 is used both for the output writer's buffer and as the codec's chunk size.
	 */
	private final @Nullable Integer chunkSize;
	/**
	 * Null makes both wait methods call the waitForEvent overload that takes no duration.
	 */
	private final @Nullable Duration respTimeout;

	/**
	 * Throws SSLException when building the TLS context fails. It returns only after the
	 * connection is up and the request headers are written.
	 */
	protected NettyHttpClientResponse(@NonNull ActorContext ctx, @NonNull NettyHttpClientResponseFactory factory,
			@NonNull HttpClientRequest req,
			@NonNull URL url,
			@Nullable ClientTimeoutSupport timeout,
			@Nullable Integer chunkSize) throws SSLException, HttpClientException {
		this.ctx = ctx;
		this.id = req.id();
		this.url = url;
		this.eventSource=new LatestEventSource<>(req.id().append("resp"),ResponseState.requestSent);
		this.eventMonitor = this.eventSource.newEventConsumer("monitor");
		this.chunkSize = chunkSize;
		if (timeout!=null)
			this.respTimeout = timeout.readTimeout();
		else
			this.respTimeout = null;

		final @Nullable SslContext sslCtx;

		// TLS is used only for the https scheme; the context is built once here and each channel
		// gets its own handler from it.
		if ("https".equalsIgnoreCase(url.getProtocol())) {
			@NonNull SslContextBuilder builder = SslContextBuilder.forClient();
			factory.setupSsl(req, builder);
			sslCtx = builder.build();
		} else {
			sslCtx = null;
		}

		@NonNull Bootstrap bootstrap = new Bootstrap()
			.group(ctx.system().getResource(ctx, NettyClientResource.resourceKey).group)
			.channel(NioSocketChannel.class)
			.handler(new ChannelInitializer<SocketChannel>() {
				@Override
				public void initChannel(@NonNull SocketChannel ch) throws HttpClientException {
					@NonNull ChannelPipeline pipeline = ch.pipeline();

					if (sslCtx != null) {
						pipeline.addLast("ssl", sslCtx.newHandler(ch.alloc()));
					}

                    // Runs inside initChannel, so the factory's timeout handlers are placed after
                    // the TLS handler and before the codec.
                    if (timeout!=null)
                        factory.setupTimeout(pipeline, timeout);

					// Limits are 8192 for the initial line, 8192 for headers, and the smaller of
					// 8192 and the chunk size, e.g. chunkSize 1024 gives 1024 and chunkSize 65536
					// gives 8192. The Handler is added last so it receives decoded HttpObjects.
					pipeline.addLast("httpCodec", new HttpClientCodec(8192, 8192, Math.min(8192,CommonUtil.firstNonNull(chunkSize, 8192)), false, true, true));
					pipeline.addLast("handler", new Handler());
				}
			});

        if (timeout!=null)
            factory.setupTimeout(bootstrap, timeout);

		// The request target is the path plus any query string, e.g. path /Test/repeat with query
		// a=1 gives /Test/repeat?a=1.
		@NonNull StringBuilder path=new StringBuilder(req.getPath());
		@NonNull String qs = req.canonicalQueryString(false);
		if (!qs.isEmpty())
			path.append('?').append(qs);
		// Blocks without interruption until the connect finishes; ch is assigned only here, so
		// nothing may write before this point.
		this.ch=bootstrap.connect(url.getHost(), url.getPort()).syncUninterruptibly().channel();

		// A plain DefaultHttpRequest carries no body, so body bytes must follow as separate
		// content messages, ended by a LastHttpContent.
		@NonNull DefaultHttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1,
				HttpMethod.valueOf(req.method().methodName()), path.toString());
		for (Map.Entry<String, @NonNull List<@NonNull String>> header: req.headers().rawHeaders()) {
			@NonNull String key=header.getKey();
			@NonNull List<@NonNull String> values = header.getValue();
			// A header without values is still sent, with an empty value
			if (values.isEmpty())
				request.headers().set(key, "");
			else for (@NonNull String value: values)
				request.headers().add(key, value);
		}
		// Waits for the write, so the request headers are flushed before the constructor returns.
		this.send(request);
	}

	private @NonNull MultiPartName id;
	/**
	 * Each payload the writer flushes is wrapped in a DefaultHttpContent, and closing the writer
	 * sends the last-content marker through closeOutput. The writer reports closed once this
	 * response is closed or the channel is inactive.
	 */
	public @NonNull NettyByteWriter openOutputStream() {
		@NonNull NettyHttpWriterSpi spi = new NettyHttpWriterSpi() {
			@Override
			public @NonNull ChannelFuture writePayload(@NonNull ByteBuf buf) {
				return ch.writeAndFlush(new DefaultHttpContent(buf));
			}

			@Override
			public boolean isOpen() {
				return !closed && ch.isActive();
			}

			@Override
			public void close() {
				closeOutput();
			}
		};
		return new NettyByteWriter(spi, CommonUtil.firstNonNull(chunkSize, 8192), true);
	}

	/**
	 * syncUninterruptibly rethrows the write's failure cause, so a failed send surfaces to the
	 * caller.
	 */
	private void send(@NonNull Object msg) {
		logger.log(ctx, Level.DEBUG, "Send $[#1]", msg);
		this.ch.writeAndFlush(msg).syncUninterruptibly();
	}

	/**
	 * Runs on the event loop. Status, message and headers are set before receivingHeader is
	 * published, so a thread woken by that event finds them filled in.
	 */
	private void process(@NonNull HttpResponse resp) {
		this.status = HttpStatus.valueOf((short)resp.status().code());
		this.responseMessage=resp.status().reasonPhrase();
		this.httpHeaders=new NettyHttpHeaders(resp.headers());
		logger.log(ctx, Level.DEBUG, "Received http response: $[#1] = $[#2]", this.status, this.responseMessage);
		this.eventSource.publishEvent(ResponseState.receivingHeader);
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(this.getClass())
				.printKeyValueLine("state", this.eventSource.toString()).done()
				.toString();
	}

	/**
	 * SimpleChannelInboundHandler releases the message after channelRead0 returns, and the reader
	 * keeps the data past that point, so the buffer is passed through toStableForm first.
	 */
	private void processContent(@NonNull HttpContent content) {
		@NonNull ByteArray data = new NettyByteBufByteArray(content.content()).toStableForm();
		logger.log(ctx, Level.DEBUG, "Received $[#1] byte(s) of content", data.size());
		reader.write(data);
		this.eventSource.publishEvent(ResponseState.receivingContent);
	}

	/**
	 * Set on the event loop, and read by channelInactive to tell a normal end from a connection
	 * that closed early.
	 */
	private boolean lastReceived=false;
	/**
	 * complete is published before the reader's writer is closed, so waitForDone can return while
	 * a reader is still draining the last bytes.
	 */
	private void processLast(@NonNull LastHttpContent last) {
		logger.log(ctx, Level.DEBUG, "Received last http content message");
		this.lastReceived=true;
		// A fixed-length body ends inside the last message, so its bytes are written first.
		if (last.content().isReadable())
			processContent(last);
		this.eventSource.publishEvent(ResponseState.complete);
		this.reader.closeWriter();
	}

	private @Nullable Throwable processingException=null;
	/**
	 * Converts decoded messages into state changes of the enclosing response. Every path that ends
	 * the response publishes complete and closes the reader's writer, so blocked callers are
	 * woken.
	 */
	private class Handler extends SimpleChannelInboundHandler<HttpObject> {
		@Override
		public void exceptionCaught(@NonNull ChannelHandlerContext ctx,
				@NonNull Throwable cause)
				throws Exception {
			logger.log(NettyHttpClientResponse.this.ctx, Level.INFO, "Handler received exception: $[exception]", cause);
			// Publishing complete and closing the reader's writer wakes anyone blocked in
			// waitForDone or waiting on the reader. The cause is stored here, and waitForDone
			// rethrows it.
			NettyHttpClientResponse.this.processingException=cause;
			NettyHttpClientResponse.this.eventSource.publishEvent(ResponseState.complete);
			NettyHttpClientResponse.this.reader.closeWriter();
		}

		@Override
		public void channelInactive(@NonNull ChannelHandlerContext chCtx) throws Exception {
			// A connection that closes before the last content, with no exception, cuts the
			// response short too.
			if (!NettyHttpClientResponse.this.lastReceived && NettyHttpClientResponse.this.processingException==null)
				exceptionCaught(chCtx, new PrematureChannelClosureException("Connection closed before the response ended"));
			super.channelInactive(chCtx);
		}

		@Override
		protected void channelRead0(@NonNull ChannelHandlerContext chCtx, @NonNull HttpObject msg)
				throws Exception {
			logger.log(NettyHttpClientResponse.this.ctx, Level.DEBUG, "ChannelRead: $[#1]", msg);
			// LastHttpContent is also an HttpContent, so it must be tested before the general
			// content branch; otherwise complete would never be published on a normal end.
			if (msg instanceof HttpResponse resp) {
				NettyHttpClientResponse.this.process(resp);
			}
			else if (msg instanceof LastHttpContent last) {
				NettyHttpClientResponse.this.processLast(last);
			}
			else if (msg instanceof HttpContent content) {
				NettyHttpClientResponse.this.processContent(content);
			}
			else
				logger.log(NettyHttpClientResponse.this.ctx, Level.INFO, "Do not know how to handle $[#1]: $[#2]", msg.getClass().getName(), msg);
		}
	}

	private final @NonNull ActorContext ctx;

	/**
	 * True only after process has set a status other than unknown.
	 */
	@Override
	public boolean hasStatus() {
		return this.status!=null && this.status!=HttpStatus.StandardHttpStatus.unknown;
	}

	/**
	 * Before the response header arrives this returns the unknown status rather than failing.
	 */
	@Override
	public @NonNull HttpStatus status() {
		return CommonUtil.asNonNull("HttpStatus",this.status);
	}

	/**
	 * An empty set until process replaces it with the received headers.
	 */
	private @NonNull NettyHttpHeaders httpHeaders=new NettyHttpHeaders();

	@Override
	public @NonNull HttpHeaderReader headers() {
		return this.httpHeaders;
	}

	@Override
	public @Nullable String tryGetResponseMessage() {
		return this.responseMessage;
	}


	/**
	 * Shared between threads: the event loop writes into it and the caller reads from it;
	 * closeWriter marks the end of the data.
	 */
	private final @NonNull ByteArrayListReader reader = ByteArrayListReader.blockingReader();

	@Override
	public @NonNull ByteArrayListReader readResponse() {
		return this.reader;
	}

	/**
	 * A SyncException from the wait is turned into an HttpClientException whose id ends in
	 * noContent.
	 */
	@Override
	public boolean waitForContent() throws HttpClientException {
		try {
			if (this.respTimeout!=null)
				return this.eventMonitor.waitForEvent(ResponseState.receivingContent, this.respTimeout);
			return this.eventMonitor.waitForEvent(ResponseState.receivingContent);
		} catch (SyncException e) {
			throw new HttpClientException(this.id().append("noContent"),
					"Did not receive a response from the server", null);
		}
	}

	/**
	 * The failure cause is checked after the wait, because a handler exception also publishes
	 * complete; in that case the stored cause is rethrown.
	 */
	@Override
	public boolean waitForDone() throws HttpClientException {
		logger.log(ctx, Level.DEBUG, "Waiting for complete from $[#1]", this.eventMonitor);
		boolean done;
		try {
			if (this.respTimeout!=null)
				done = this.eventMonitor.waitForEvent(ResponseState.complete, this.respTimeout);
			else
				done = this.eventMonitor.waitForEvent(ResponseState.complete);
		} catch (SyncException e) {
			throw new HttpClientException(this.id().append("noClose"),
					"Did not receive a close from the server", null);
		}
		if (this.processingException!=null)
			throw new HttpClientException(this.id().append("failed"),
					"The response failed while being received", this.processingException);
		return done;
	}

	/**
	 * Set once the last-content marker has gone out, by the output writer or by close.
	 */
	private boolean sentContent=false;

	/**
	 * The flag is set only after the blocking send returns, so a failed send leaves it false.
	 */
	private void closeOutput() {
		this.send(LastHttpContent.EMPTY_LAST_CONTENT);
		this.sentContent=true;
	}

	private boolean closed=false;

	/**
	 * Does nothing after the first call. The order is: end the request body, wait for the response
	 * to complete, then close the event source and the channel and wait for the channel to close.
	 */
	@Override
	public void close() throws HttpClientException {
		if (!this.closed) {
			// sentContent is set once the last-content marker is sent, so it is never sent twice.
			// Its write is not waited for here: a server that has answered may have closed the
			// connection already, and waitForDone reports a response that was cut short.
			if (!this.sentContent) {
				this.ch.writeAndFlush(LastHttpContent.EMPTY_LAST_CONTENT);
				this.sentContent=true;
			}
			waitForDone();
			this.closed=true;
			this.eventSource.close();
			this.ch.close().awaitUninterruptibly();
		}
	}

	@Override
	public @NonNull MultiPartName id() {
		return this.id;
	}

	private final @NonNull URL url;


	public static void main(@NonNull String[] parms) {
		try (ActorContext ctx = SaSystem.system().newCommandLineContext()) {
			NettyHttpClientResponse resp = (NettyHttpClientResponse)new HttpClientRequest(com.alvefen.support.http.HttpMethod.StandardHttpMethod.GET,
					HttpProtocol.StandardHttpProtocol.http,
					"127.0.0.1",
					9080).setPath("Test","repeat")
				.setHeader(HttpHeaderKey.contentType, "text/plain")
				.setHeader(HttpHeaderKey.transferEncoding, "chunked")
				.include(new ClientTimeoutSupport(Duration.ofSeconds(10)))
				.include(new HttpsCertificateSupport().setInsecure())
				.submit(ctx, new NettyHttpClientResponseFactory(false));
			System.out.println(resp+" ... waitForResp");
			resp.waitForContent();

			@NonNull ByteArrayListReader reader = resp.readResponse();

			if (reader.hasMore()) {
				System.out.println("READ: "+reader.readArray(reader.available()).read(TextCodec.utf8));
			} else {
				System.out.println("!!!! NO DATA TO READ?!?!");
			}

			// Closing this writer sends the last-content marker, so the later close finds
			// sentContent already true.
			try (ByteWriter out = resp.openOutputStream()) {
				for (int idx=1; idx<10; idx++) {
					@NonNull ByteArray payload=ByteArray.valueOf(TextCodec.utf8, "Message #"+idx+StringUtil.spaces(idx));
					out.write(payload);
					out.flush();
					System.out.println("Sent:  '"+payload.read(TextCodec.utf8)+"' ("+payload.size()+" bytes)");

					System.out.println("Sleep: .25s #"+idx);
					Thread.sleep(250);
					System.out.println("Read:  '"+reader.readArray(reader.available()).read(TextCodec.utf8)+"'");
				}
			}
			resp.close();
			// After close the reader's writer has been closed, so this loop drains what is left
			// and then stops.
			@NonNull ByteArrayListReader r2 = resp.readResponse();
			while (r2.hasMore()) {
				@NonNull ByteArray data = r2.readArray(r2.available());
				System.out.println("Read:  '"+data.read(TextCodec.utf8)+"'");
			}

			System.out.println("Done");
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Ends the process whether the run succeeded or failed.
			System.exit(0);
		}
	}

}
