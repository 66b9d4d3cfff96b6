/*
 * Sends one HTTP/1.1 request over a Netty channel and exposes the reply as a response whose
 * status, headers and body arrive asynchronously. The constructor builds the pipeline (optional
 * TLS, timeouts, HTTP codec, inbound Handler), connects, and writes only the request head. Any
 * body is streamed through openOutputStream and ended by closeOutput. The Handler runs on Netty's
 * event loop: it fills status and headers, queues body chunks in a chunked reader and publishes
 * rising progress numbers to a latest-event source. Callers block on those numbers through
 * waitForResponse, waitForContent and close; close also waits for the last chunk before tearing
 * down the channel and its event loop group.
 */
package com.alvefen.support.io.http.client.netty;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.data.ByteArray;
import com.alvefen.core.data.ByteWriterOutputStream;
import com.alvefen.core.data.bytereader.BlockingChunkedByteArrayReader;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.sync.SyncException;
import com.alvefen.core.lang.sync.monitor.LatestEventSource;
import com.alvefen.core.lang.sync.monitor.SaEventConsumer;
import com.alvefen.core.log.Logger;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.StringUtil;
import com.alvefen.httpserver.io.ByteBufByteArray;
import com.alvefen.httpserver.io.NettyHttpWriter;
import com.alvefen.support.io.http.HttpStatus;
import com.alvefen.support.io.http.client.HttpClientException;
import com.alvefen.support.io.http.client.HttpClientRequest;
import com.alvefen.support.io.http.client.HttpClientResponse;
import com.alvefen.support.io.http.client.support.ClientTimeoutSupport;
import com.alvefen.support.io.http.client.support.HttpsCertificateSupport;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpContent;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NettyHttpClientResponse implements HttpClientResponse{
	@ClassType
	public static final @NonNull SimpleJavaType<NettyHttpClientResponse> type = SimpleJavaType.builder(NettyHttpClientResponse.class,HttpClientResponse.type).declaration(NettyHttpClientResponse.class, "type").register();
	@SuppressWarnings("unused")
	private static final @NonNull Logger logger = Logger.valueOf(type);
	
	/**
	 * Progress markers published to eventSource, in rising order: 0 at start, 1 once status and
	 * headers are stored, 2 and up for body chunks, and Integer.MAX_VALUE when the last chunk
	 * arrives.
	 */
	public static int idxInit = 0;
	public static int idxHeader = 1;
	public static int idxContent = 2;
	public static int idxDone = Integer.MAX_VALUE;
	
	private final @NonNull LatestEventSource<Integer> eventSource;
	private final @NonNull SaEventConsumer<Integer> eventMonitor;
	/**
	 * Keys compare case-insensitively, so hasHeader("content-type") finds a "Content-Type" header;
	 * each name maps to every value the response carried for it.
	 */
	private final @NonNull Map<@NonNull String,@NonNull List<@Nullable String>> httpHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private @Nullable HttpStatus status;
	private @Nullable String responseMessage;
	private final @NonNull EventLoopGroup group;
	private final @NonNull Channel ch;
	private final @Nullable Integer chunkSize;
	private final @Nullable Duration respTimeout;
	
	/**
	 * Receives each body chunk from the event loop and is closed when the last chunk arrives;
	 * callers reach it through readResponse.
	 */
	private final @NonNull BlockingChunkedByteArrayReader reader = new BlockingChunkedByteArrayReader();
	/**
	 * Set only by close, after the final chunk has been seen; the writer's isOpen also checks it.
	 */
	private boolean closed = false; 
	private final @NonNull URL url;
	private final @NonNull MultiPartName id;
	
	protected NettyHttpClientResponse(
			@NonNull NettyHttpClientResponseFactory factory,
			@NonNull HttpClientRequest req,
			@NonNull URL url,
			@Nullable ClientTimeoutSupport timeout,
			@Nullable Integer chunkSize) throws IOException, HttpClientException {
		this.id = req.id();
		this.url = url;
		// The source starts at 0, matching idxInit; every wait method blocks on the monitor
		// consumer created from it.
		this.eventSource = new LatestEventSource<>(req.id().append("resp"),0);
		this.eventMonitor = eventSource.newEventConsumer("monitor");
		this.chunkSize = chunkSize;
		if(timeout != null) {
			this.respTimeout = timeout.readTimeout();
		} else {
			this.respTimeout = null;
		}
		@Nullable SslContext sslCtx; 
		// TLS is added only for https URLs; the factory applies any trust managers from the
		// request before the context is built.
		if("https".equalsIgnoreCase(url.getProtocol())) {			
			@NonNull SslContextBuilder builder = SslContextBuilder.forClient();
			factory.setupSsl(req, builder);
			sslCtx = builder.build();
		} else {
			sslCtx = null;
		}
		
		// Each response owns its own event loop group, which close shuts down. It is made once the
		// TLS context is built, so a failed build leaves no group behind.
		this.group = new NioEventLoopGroup();
		@NonNull Bootstrap bootstrap = new Bootstrap()
			.group(group)
			.channel(NioSocketChannel.class)
			.handler(new ChannelInitializer<SocketChannel>() {
				@Override
				public void initChannel(@NonNull SocketChannel ch) throws HttpClientException {
					@NonNull ChannelPipeline pipeline  = ch.pipeline();
					
					// The SSL handler goes first so the codec sees decrypted bytes.
					if (sslCtx != null) {
				        pipeline.addLast("ssl", sslCtx.newHandler(ch.alloc()));
				    }
					
					if(timeout != null)
				        factory.setupTimeout(pipeline, timeout);
					
				    // Arguments: 8192-byte limits for the initial line and headers, a max chunk
				    // size capped at 8192 (chunkSize 4096 gives 4096, null or 20000 gives 8192),
				    // no failure on a missing response, header validation on, and parsing after
				    // CONNECT on.
				    pipeline.addLast("httpCodec", new HttpClientCodec(
				    		8192,
				    		8192,
				    		Math.min(8192,CommonUtil.firstNonNull(chunkSize,8192)),
				    		false,
				    		true,
				    		true));
				    pipeline.addLast("handler", new Handler());
				}
			});
		// The connection timeout goes on the bootstrap options; read and write timeouts go on each
		// channel pipeline above.
		if(timeout != null) {
	        factory.setupTimeout(bootstrap, timeout);
		}
		
		@NonNull StringBuilder path = new StringBuilder(req.getPath());
		
		// The query string is appended only when non-empty, so a request without parameters has no
		// trailing "?".
		@NonNull String qs = req.canonicalQueryString(false);
		if(!qs.isEmpty())
			path.append('?').append(qs);
		
	    // Blocks until the connect finishes; a failed connect shuts the group down and is rethrown here.
	    @NonNull ChannelFuture connect = bootstrap.connect(url.getHost(),url.getPort()).awaitUninterruptibly();
	    if(!connect.isSuccess())
	    	group.shutdownGracefully();
	    ch = connect.syncUninterruptibly().channel();
	    
	    // Only the request head is written here; any body must follow through openOutputStream and
	    // be ended by closeOutput's empty last content.
	    @NonNull HttpRequest request = new DefaultHttpRequest(
	    		HttpVersion.HTTP_1_1,
	    		HttpMethod.valueOf(req.getMethod().methodName()),
	    		path.toString()
	    );
	    
	    for(@NonNull Map.Entry<String,@Nullable String> header : req.rawHeaders().entrySet()) {
	    	// A header without a value is still sent, with an empty value, as Netty refuses null
	    	request.headers().add(header.getKey(), CommonUtil.firstNonNull(header.getValue(), ""));
	    }
	    
	    send(request);
	}
	
	/**
	 * Each payload write is wrapped in a DefaultHttpContent and flushed at once; closing the
	 * writer calls closeOutput, which ends the request body. The writer's size is chunkSize, or
	 * 8192 when null.
	 */
	public @NonNull NettyHttpWriter openOutputStream() {
		NettyHttpWriter.NettyHttpWriterSpi spi = new NettyHttpWriter.NettyHttpWriterSpi() {
			public @NonNull ChannelFuture writePayload(@NonNull ByteBuf buf) {
				return ch.writeAndFlush(new DefaultHttpContent(buf));
			}

			public boolean isOpen() {
				return !closed && ch.isActive();
			}

			@Override
			public void handleClose() {
				closeOutput();
			}
		};
		return new NettyHttpWriter(spi,CommonUtil.firstNonNull(chunkSize, 8192),true);
	}
	
	/**
	 * Blocks the calling thread, uninterruptibly, until the write is flushed.
	 */
	private void send(@NonNull Object msg) {
		ch.writeAndFlush(msg).syncUninterruptibly();
	}
	
	/**
	 * Runs on the event loop; stores the status and all values of every header, then publishes
	 * idxHeader to release waitForResponse.
	 */
	private void process(@NonNull HttpResponse resp) {
		this.status = HttpStatus.valueOf((short) resp.status().code());
    	this.responseMessage = resp.status().reasonPhrase();
		for(String key : resp.headers().names()) {
			httpHeaders.put(key, resp.headers().getAll(key));
		}
		eventSource.publishEvent(idxHeader);
	}
	
	/**
	 * Numbers body events: the first chunk publishes 2, the next 3, and so on, so every chunk gets
	 * a distinct, growing number.
	 */
	int contentBlock = idxContent;
	
	private void processContent(@NonNull HttpContent content) {
		// SimpleChannelInboundHandler releases the message after channelRead0 returns, so the data
		// is turned into an immutable array before being queued.
		@NonNull ByteArray data = new ByteBufByteArray(content.content()).toImmutableByteArray();
		reader.add(data);
		eventSource.publishEvent(contentBlock++);
	}
	
	private boolean lastReceived = false;
	
	/**
	 * Closing the reader marks the end of the body for its readers; idxDone releases waitForDone
	 * and close.
	 */
	private void processLast(@NonNull LastHttpContent last) {
		lastReceived = true;
		// A fixed-length body ends inside the last message, so its bytes are queued first.
		if(last.content().isReadable())
			processContent(last);
		reader.close();
		eventSource.publishEvent(idxDone);
	}
	
	private class Handler extends SimpleChannelInboundHandler<HttpObject> {
		@Override
		public void exceptionCaught(@NonNull ChannelHandlerContext ctx, @NonNull Throwable cause) throws Exception {
			cause.printStackTrace();
			// The body ends where the error left it, which releases close and the readers.
			if(!lastReceived)
				processLast(LastHttpContent.EMPTY_LAST_CONTENT);
			super.exceptionCaught(ctx, cause);
		}

		@Override
		public void channelInactive(@NonNull ChannelHandlerContext ctx) throws Exception {
			// So does a connection that closes before the last chunk.
			if(!lastReceived)
				processLast(LastHttpContent.EMPTY_LAST_CONTENT);
			super.channelInactive(ctx);
		}

		@Override
		protected void channelRead0(@NonNull ChannelHandlerContext ctx, @NonNull HttpObject msg) throws Exception {
			// LastHttpContent is also an HttpContent, so it must be tested first; otherwise the
			// end marker would be handled as an ordinary chunk and the reader never closed.
			if(msg instanceof HttpResponse) {
				process((HttpResponse)msg);
			} else if(msg instanceof LastHttpContent) {
				processLast((LastHttpContent)msg);
			} else if(msg instanceof HttpContent) {
				processContent((HttpContent)msg);
			}
		}
	}
	
	@Override
	public @NonNull Set<Map.Entry<@NonNull String,@NonNull List<@Nullable String>>> rawHeaders() {
		return httpHeaders.entrySet();
	}

	@Override
	public boolean hasHeader(@NonNull String key) {
		return httpHeaders.containsKey(key);
	}

	@Override
	public @Nullable String tryGetRawHeader(@NonNull String key) {
		// Repeated headers yield only their first value; absent names or empty lists give null.
		@Nullable List<@Nullable String> values = httpHeaders.get(key);
		
		if(values == null || values.isEmpty())
			return null;
		
		return values.get(0);
	}

	@Override
	public @NonNull HttpStatus status() {
		// status stays null until the headers are processed, so call waitForResponse first.
		return CommonUtil.asNonNull("HttpStatus",status);
	}

	@Override
	public @Nullable String tryGetResponseMessage() {
		return responseMessage;
	}

	@Override
	public @NonNull BlockingChunkedByteArrayReader readResponse() {
		return reader;
	}

	/**
	 * Waits for idxHeader, bounded by the read timeout when one is set; a false result and a
	 * SyncException both become a noResponse HttpClientException.
	 */
	public void waitForResponse() throws HttpClientException {
		try {
			boolean received;
			if(respTimeout != null)
				received = eventMonitor.waitForEvent(idxHeader, respTimeout);
			else 
				received = eventMonitor.waitForEvent(idxHeader);
			
			if(!received)
				throw HttpClientException.builder(this.id().append("noResponse"), "Did not receive a response from the server", null).toException();
			
		} catch (SyncException e) {
			throw HttpClientException.builder(this.id().append("noResponse"), "Did not receive a response from the server", null).toException();
		}
	}
	
	/**
	 * Waits for the headers, then returns the next published number, e.g. 2 for the first chunk or
	 * Integer.MAX_VALUE if the reply ends with no more chunks.
	 */
	public @Nullable Integer waitForContent() throws HttpClientException {
		try {			
			if(respTimeout != null) {
				eventMonitor.waitForEvent(idxHeader, respTimeout);
				return eventMonitor.waitForNextEvent(respTimeout);
			} else {
				eventMonitor.waitForEvent(idxHeader);
				return eventMonitor.waitForNextEvent();
			}
		} catch (SyncException e) {
			throw HttpClientException.builder(this.id().append("noContent"), "Did not receive a response from the server", null).toException();
		}
	}
	
	/**
	 * Only a SyncException is turned into a noClose HttpClientException.
	 */
	private void waitForDone() throws HttpClientException {
		try {
			if(respTimeout != null)
				eventMonitor.waitForEvent(idxDone, respTimeout);
			else 
				eventMonitor.waitForEvent(idxDone);
			
		} catch (SyncException e) {
			throw HttpClientException.builder(this.id().append("noClose"), "Did not receive a close from the server", null).toException();
		}
	}
	
	/**
	 * An empty LastHttpContent ends a chunked request body; send blocks until it is flushed.
	 */
	protected void closeOutput() {
		send(LastHttpContent.EMPTY_LAST_CONTENT);
	}
	
	/**
	 * Waits for idxDone first so the whole body is in the reader before the channel closes. closed
	 * is set only after that wait, so a wait that fails leaves the response open and close can be
	 * called again; one that times out goes on to the teardown, which submitRequest relies on to
	 * release the group. Teardown then goes event source, channel, then group, each awaited.
	 */
	public void close() throws HttpClientException {
		if(closed)
			return;
		waitForDone();
		closed = true;
		eventSource.close();
		ch.close().awaitUninterruptibly();
		group.shutdownGracefully().awaitUninterruptibly();
	}

	@Override
	public @NonNull URL url() {
		return url;
	}

	@Override
	public @NonNull MultiPartName id() {
		return id;
	}
	
	/**
	 * Manual check: sends a chunked request and prints the first reply chunk. It then streams nine
	 * messages 250 ms apart, printing whatever has arrived after each. Finally it closes the
	 * response and drains any remaining chunks.
	 */
	public static void main(@NonNull String[] parms) {
		try (ActorContext ctx = ActorContext.toCommandLineContext()) {
			NettyHttpClientResponse resp = new HttpClientRequest(com.alvefen.support.io.http.HttpMethod.StandardHttpMethod.GET, "https","127.0.0.1",9443)
				.setPath("Test","repeat")
				.setRawHeader("Content-Type", "text/plain")
				.setRawHeader("Transfer-Encoding", "chunked")
				.include(new ClientTimeoutSupport(Duration.ofMinutes(1)))
				.include(new HttpsCertificateSupport().setInsecure())
				.submit(new NettyHttpClientResponseFactory(false));
			
			@NonNull BlockingChunkedByteArrayReader reader = resp.readResponse();
			
			System.out.println("... waitForResp");
			resp.waitForContent();
			System.out.println("READ: "+reader.readFully(reader.available()).asString());
			
			try (ByteWriterOutputStream out = new ByteWriterOutputStream(resp.openOutputStream())) {
				for(int idx=1;idx<10;idx++) {
					System.out.println("... sleep .25s #"+idx);
					Thread.sleep(250);
					out.write(ByteArray.valueOf("Message #"+idx+StringUtil.spaces(idx)));
					out.flush();
					System.out.println("READ: "+reader.readFully(reader.available()).asString());
				}
				System.out.println("... sending close");
			}
			
			resp.close();
			
			@Nullable ByteArray r;
			while((r=resp.readResponse().readRawByteArray()) != null)
				System.out.println("Read: "+r.asString());
			
			System.out.println("... done");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
