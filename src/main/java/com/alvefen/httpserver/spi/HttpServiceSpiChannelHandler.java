/*
 * Turns the stream of HTTP objects on one Netty channel into one HttpServiceSpi per request,
 * handling one request at a time. A request header closes any unfinished earlier handler and
 * creates a new one, body chunks are passed to it, and once the last chunk arrives or the handler
 * reports it is ready, processRequest runs and the handler is closed. The fields currentHandler
 * and receivedReq hold the state of the request in progress between reads. A closed channel and
 * pipeline exceptions are sent to the current handler, or answered with a bare 500 response when
 * there is none.
 */
package com.alvefen.httpserver.spi;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContextFactory;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.httpserver.HttpServer;
import com.alvefen.httpserver.HttpServerFactory;
import com.alvefen.httpserver.path.UriPathMap;
import com.alvefen.httpserver.service.HttpServiceType;
import com.alvefen.support.http.HttpStatus;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.DefaultLastHttpContent;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;

import java.util.concurrent.atomic.AtomicLong;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class HttpServiceSpiChannelHandler extends SimpleChannelInboundHandler<HttpObject> {
	/**
	 * Shared by all instances: it supplies both the channel id and the number in each request
	 * name, so both come from one sequence.
	 */
	private static final @NonNull AtomicLong idGenerator = new AtomicLong(1);
	
	final @NonNull HttpServer server;
	final @NonNull ActorContextFactory ctxFactory;
	private final long id = idGenerator.getAndIncrement();
	final @NonNull HttpServiceType<?> resourceNotFoundHandler;
	final @NonNull UriPathMap<HttpServiceType<?>> serviceMap;
	
	/**
	 * The request in progress; null between requests.
	 */
	private @Nullable HttpServiceSpi currentHandler;
	/**
	 * Set once the current request's LastHttpContent has been passed on; cleared when a request
	 * starts or finishes.
	 */
	private boolean receivedReq = false;
	
	
	public HttpServiceSpiChannelHandler(@NonNull HttpServerFactory factory,@NonNull HttpServer server, @NonNull ActorContextFactory ctxFactory) {
		this.server = server;
		this.ctxFactory = ctxFactory;
		this.resourceNotFoundHandler = factory.resourceNotFoundHandler();
		this.serviceMap = factory.serviceMap();
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
				.printKeyValueLine("id", id)
				.printKeyValueLine("recvDone", receivedReq)
				.printKeyValueLine("handler", currentHandler)
				.done()
				.toString();
	}
	
	/**
	 * The field is cleared before close is called, so it is already null even if close throws.
	 */
	private final void closeCurrentHandler() {
		@Nullable HttpServiceSpi currentHandler = this.currentHandler;
		this.currentHandler=null;
		if (currentHandler!=null)
			currentHandler.close();
	}
	
	@Override
	protected void channelRead0(@NonNull ChannelHandlerContext chHandlerCtx,@NonNull HttpObject msg) throws Exception {
		if (msg instanceof HttpRequest req) {
			// A new request header drops any unfinished earlier request before starting the next
			// one.
			closeCurrentHandler();
			MultiPartName reqName = new MultiPartName("sahttpserver","request",
					Long.toString(idGenerator.getAndIncrement()));
			HttpServiceSpi newHandler = new HttpServiceSpi(this,chHandlerCtx,req,reqName);
			try {
				this.currentHandler = newHandler;
				receivedReq=false;
				newHandler.handleInitialRequest(req);
			} catch (Exception e) {
				// A failure in the initial request is recorded on the new handler rather than
				// thrown, so the same message still reaches the steps below.
				newHandler.trySetException(e);
			}
		}
		
		// Body chunks that arrive with no request in progress, such as the rest of a body whose
		// request was already answered, are dropped; any other message goes on to asNonNull with a
		// null handler.
		if (currentHandler==null) {
			if (msg instanceof HttpContent)
				return;
		}
		
		HttpServiceSpi currentHandler = CommonUtil.asNonNull("ActiveHandler",this.currentHandler);
		try {
			// Headers were handled above, and this empty branch keeps them out of the error case;
			// a full request is also a LastHttpContent, so it skips handleContent but still
			// reaches handleLastContent.
			if (msg instanceof HttpRequest)
				;
			else if (msg instanceof HttpContent content)
				currentHandler.handleContent(content);
			else
				throw currentHandler.newException(HttpStatus.StandardHttpStatus.INTERNAL_SERVER_ERROR,
						"unexpectedMessage", "Invalid request");
			
			if (msg instanceof LastHttpContent lastContent) {
				currentHandler.handleLastContent(lastContent);
				receivedReq=true;
			}
		} catch (Exception e) {
			currentHandler.trySetException(e);
		}
		
		// Waits for more input unless the body is complete or the handler can start early; the 100
		// Continue reply is sent only for a message carrying that expectation.
		if (!receivedReq && !currentHandler.readyForProcssing()) {
			if (msg instanceof HttpMessage httpMsg && HttpUtil.is100ContinueExpected(httpMsg))
				chHandlerCtx.writeAndFlush(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,HttpResponseStatus.CONTINUE));
			return;
		}
		
		try {
			currentHandler.processRequest();
		} finally {
			closeCurrentHandler();
			receivedReq=false;
		}
	}
	
	@Override
	public void channelInactive(ChannelHandlerContext chHandlerCtx) throws Exception {
		@Nullable HttpServiceSpi currentHandler = this.currentHandler;
		if (currentHandler!=null) {
			// Lets the handler react to the lost connection before it is closed.
			currentHandler.processChannelInactive();
			closeCurrentHandler();
		}
		super.channelInactive(chHandlerCtx);
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext chHandlerCtx, Throwable cause) throws Exception {
		@Nullable HttpServiceSpi currentHandler = this.currentHandler;
		if (currentHandler!=null)
			currentHandler.trySetException(cause);
		else {
			// With no request to report to, a 500 status followed by an empty last chunk ends the
			// response.
			chHandlerCtx.writeAndFlush(new DefaultHttpResponse(HttpVersion.HTTP_1_1,HttpResponseStatus.INTERNAL_SERVER_ERROR));
			chHandlerCtx.writeAndFlush(new DefaultLastHttpContent());
		}
	}
	
	public @NonNull HttpServer httpServer() {
		return server;
	}

}
