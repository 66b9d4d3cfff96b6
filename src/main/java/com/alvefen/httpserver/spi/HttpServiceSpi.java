/*
 * Adapts one HTTP request on a Netty channel to an HttpService. The constructor splits the URI,
 * resolves a service type from the channel handler's service map (falling back to its not-found
 * handler) and creates the service. handleInitialRequest feeds path parameters, client
 * certificates, leading headers, cookies, query-string parameters and form setup to the service's
 * optional handlers, while handleContent and handleLastContent pass body chunks and trailing
 * headers. processRequest completes pending parameters and content, runs the service, routes the
 * first recorded error, and then closes the response, the service and the stacked actor contexts.
 */
package com.alvefen.httpserver.spi;

import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.log.Logger;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.WebUtil;
import com.alvefen.httpserver.HttpServer;
import com.alvefen.httpserver.HttpServerFactory;
import com.alvefen.httpserver.io.netty.NettyByteBufByteArray;
import com.alvefen.httpserver.lang.ClientClosedException;
import com.alvefen.httpserver.lang.HttpServiceException;
import com.alvefen.httpserver.path.HttpRequestKey;
import com.alvefen.httpserver.path.HttpRequestPath;
import com.alvefen.httpserver.path.UriPath;
import com.alvefen.httpserver.path.UriPathFactory;
import com.alvefen.httpserver.service.HttpContentHandler;
import com.alvefen.httpserver.service.HttpLeadingHeaderHandler;
import com.alvefen.httpserver.service.HttpParametersHandler;
import com.alvefen.httpserver.service.HttpPathParameterHandler;
import com.alvefen.httpserver.service.HttpService;
import com.alvefen.httpserver.service.HttpServiceType;
import com.alvefen.httpserver.service.HttpTrailingHeaderHandler;
import com.alvefen.httpserver.support.NettyHttpHeaders;
import com.alvefen.httpserver.value.HttpClientCertsParameter;
import com.alvefen.httpserver.value.HttpCookieValue;
import com.alvefen.httpserver.value.HttpFormParameter;
import com.alvefen.httpserver.value.HttpHeaderValue;
import com.alvefen.httpserver.value.HttpPathParameter;
import com.alvefen.httpserver.value.HttpQueryStringParameter;
import com.alvefen.support.http.HttpMethod;
import com.alvefen.support.http.HttpStatus;
import com.alvefen.support.http.header.HttpHeaderKey;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class HttpServiceSpi {

	@NonNull
	public HttpServer httpServer() { return httpServer; }
	
	
	@NonNull
	private final HttpServer httpServer;
	@NonNull
	private final ChannelHandlerContext chHandlerCtx;
	
	@NonNull
	private final HttpService service;
	@NonNull
	private final HttpServerResponse response;
	@NonNull
	private final Logger logger;
	@NonNull
	private final HttpRequest httpRequest;
	@NonNull
	private final
	HttpRequestKey reqKey;
	/**
	 * First throwable passed to trySetException; later ones are dropped. Once set, processRequest
	 * skips handleRequest and hands this error to the service's exception handler.
	 */
	@Nullable
	private Throwable errorMode = null;
	
	/**
	 * Filled from leading headers only when the service supplies a header handler; trailing
	 * Content-Type and Content-Length headers can overwrite contentType and contentLength.
	 */
	@Nullable
	private String contentType;
	@Nullable
	private Long contentLength;
	@Nullable
	private String host;
	
	/**
	 * Set only for form-urlencoded bodies; its handleParametersComplete is held back until
	 * processRequest so form fields decoded from the body arrive first.
	 */
	@Nullable
	private HttpParametersHandler pHandler;
	/**
	 * Non-null only while a form body is being decoded; it is destroyed and cleared at the last
	 * chunk or in close.
	 */
	@Nullable
	private HttpPostRequestDecoder decoder;
	/**
	 * Created lazily from the first body chunk and cleared after the last chunk, so a non-null
	 * value means the body has not finished.
	 */
	@Nullable
	private HttpContentHandler cHandler;
	
	@NonNull
	private final
	MultiPartName reqId;
	
	/**
	 * Stack of contexts whose last entry is always the current ctx; the per-request context from
	 * the constructor stays at the bottom.
	 */
	private final @NonNull LinkedList<@NonNull ActorContext> ctxChain = new LinkedList<>();
	private @NonNull ActorContext ctx;
	
	private boolean contentComplete = false;
	private boolean closed = false;
	
	/**
	 * Splits the URI at the first '?': "/a/b?x=1&y" gives path "/a/b" and query "x=1&y"; with no
	 * '?' the query is null.
	 */
	HttpServiceSpi(HttpServiceSpiChannelHandler httpSvcSpiChHandler, ChannelHandlerContext chHandlerCtx, HttpRequest req, MultiPartName reqId) {
		this.httpServer = httpSvcSpiChHandler.httpServer();
		this.reqId = reqId;
		this.chHandlerCtx = chHandlerCtx;
		
		HttpServiceType<?> serviceType;
		
		this.httpRequest = req;
		
		response = new HttpServerResponseImpl(this, chHandlerCtx);
		
		HttpMethod method = HttpMethod.valueOf(httpRequest.method().name());
		String uri = req.uri();
		int sep = uri.indexOf('?');
		String queryString;
		if (sep >= 0) {
			queryString = uri.substring(sep+1);
			uri = uri.substring(0, sep);
		} else
			queryString = null;
		
		UriPath pathKey = UriPathFactory.StandardUriPathFactory.absolute.parse(uri);
		HttpRequestPath<HttpServiceType<?>> parsedPath = httpSvcSpiChHandler.serviceMap.parse(method, pathKey);
		// A null parse means no route matched, so the not-found service type handles the request
		// and the key is built from the method and raw path.
		if (parsedPath == null) {
			serviceType = httpSvcSpiChHandler.resourceNotFoundHandler;
			reqKey = new HttpRequestKey(method, pathKey, uri, queryString);
		} else {
			serviceType = parsedPath.service();
			reqKey = new HttpRequestKey(parsedPath, uri, queryString);
		}
		logger = serviceType.logger();
		// Context name is the service name with the request's short name appended; this base
		// context is the one removeContext never pops.
		ctxChain.add(ctx = httpSvcSpiChHandler.ctxFactory.newActorContext(serviceType.serviceName()
				.append(reqId.shortName())));
		
		// Created last because the service receives this object and may call response(),
		// requestKey(), logger() or ctx(), which must already be set.
		service = serviceType.createService(this);
	}
	
	@Override
	@SideEffectFree
	public String toString() {
		return TextPrinter.forClass(getClass())
				.printKeyValueLine("req", reqKey)
				.printKeyValueLine("service", service)
				.printKeyValueLine("readingParameters", pHandler!=null)
				.printKeyValueLine("readingContent", cHandler!=null)
				.printKeyValueLine("contentType", contentType)
				.printKeyValueLine("contentLength", contentLength)
				.printKeyValueLine("contentComplete", contentComplete)
				.printKeyValueLine("response", response)
				.printKeyValueLine("exception", errorMode)
				.printKeyValueLine("closed", closed)
				.done().toString();
	}
	
	@SuppressWarnings("null")
	public @NonNull InetSocketAddress localAddress() {
		return (InetSocketAddress)chHandlerCtx.channel().localAddress();
	}
	
	@SuppressWarnings("null")
	public @NonNull InetSocketAddress remoteAddress() {
		return (InetSocketAddress)chHandlerCtx.channel().remoteAddress();
	}

	public @NonNull HttpServerResponse response() { return response; }
	public @NonNull HttpRequestKey requestKey() { return reqKey; }
	public @NonNull Logger logger() { return logger; }
	public boolean isHttps() { return httpServer.isHttps(); }
	
	/**
	 * Pushes the context and makes it current; the same context may be pushed more than once.
	 */
	public void setContext(@NonNull ActorContext ctx) { ctxChain.add(this.ctx=ctx); }
	
	/**
	 * Pops the last occurrence of ctx and makes the new top current. With [base, A, B], removing A
	 * leaves [base, B] and ctx B. Throws IllegalStateException when only the base remains or ctx
	 * is not in the chain.
	 */
	public void removeContext(@NonNull ActorContext ctx) {
		if (ctxChain.size()>1 && ctxChain.removeLastOccurrence(ctx))
			this.ctx = CommonUtil.asNonNull("nextContext", ctxChain.peekLast());
		else
			throw new IllegalStateException();
	}

	public @NonNull ActorContext ctx() { return ctx; }

	public @NonNull HttpServiceException newException(@NonNull HttpStatus status, @NonNull String codeSuffix, @NonNull String message) {
		return new HttpServiceException(reqKey, codeSuffix, status, message);
	}

	/**
	 * The decoder field is cleared before destroy so a failing destroy is not repeated. Contexts
	 * close newest first; each failure is logged and the loop goes on, so the chain always ends
	 * empty.
	 */
	protected void close() {
		closed = true;
		
		try {
			HttpPostRequestDecoder decoder = this.decoder;
			if (decoder != null) {
				this.decoder = null;
				decoder.destroy();
			}
		} catch (Exception e) {
			logger.log(ctx, Level.INFO, "Exception closing decoder: $[exception (debugString)]", e);
		}
		while (!ctxChain.isEmpty())
			try {
				ctxChain.removeLast().close();
			} catch (Exception e) {
				logger.log(ctx, Level.INFO, "Exception closing service: $[exception (debugString)]", e);
			}
	}

	/**
	 * Phases run in order: path parameters, leading headers, then query and form parameters. Each
	 * handler's completion call sits in a finally block so it is notified even when a phase
	 * throws.
	 */
	void handleInitialRequest(@NonNull HttpRequest msg) throws Exception {
		HttpPathParameterHandler pathHandler = service.pathHandler(response);
		try {
			if (!reqKey.pathParameters().isEmpty()) {
				if (pathHandler == null)
					throw newException(HttpStatus.StandardHttpStatus.BAD_REQUEST, "pathParamtersNotSupported", 
							"Path parameters are not supported by this service");
				for (HttpPathParameter pp : reqKey.pathParameters())
					pathHandler.handlePathParameter(pp);
			}
		} finally {
			if (pathHandler != null)
				pathHandler.handlePathParametersComplete();
		}
		
		
		HttpLeadingHeaderHandler headerHandler = service.headerHandler(response);
		if (headerHandler!=null) {
			try {
				NettyHttpHeaders headers = new NettyHttpHeaders(msg.headers());
				// These fields are recorded only inside this branch, so without a header handler
				// contentType stays null and form decoding below is never set up.
				contentType = msg.headers().get(HttpHeaderNames.CONTENT_TYPE);
				contentLength = headers.tryGetHeader(HttpHeaderKey.contentLength);
				host = msg.headers().get(HttpHeaderNames.HOST);
				if (httpServer.isHttps()) {
					// Client certificates are reported before any header; an unverified peer
					// simply yields no certificates.
					SslHandler sslHandler = (SslHandler)chHandlerCtx.channel().pipeline().get(HttpServerFactory.sslHandler);
					if (sslHandler!=null) {
						HttpClientCertsParameter clientCerts = null;
						try {
							Certificate[] sCerts = sslHandler.engine().getSession().getPeerCertificates();
							if (sCerts!=null && sCerts.length>0)
								clientCerts = new HttpClientCertsParameter(sCerts);
						} catch (SSLPeerUnverifiedException e) { 
							// Nothing to do
						} catch (Exception e) {
							logger.log(ctx, Level.INFO, "Unable to get client cert: $[exception (debugString)]", e);
						}
						
						if (clientCerts != null)
							headerHandler.handleClientCertificateChange(clientCerts);
					}
				}

				for (Map.Entry<String,List<String>> header : headers.rawHeaders()) {
					String key = header.getKey();
					List<String> values = header.getValue();
					// A header with no values is still reported once, with an empty value.
					if (values.isEmpty())
						headerHandler.handleLeadingHeader(new HttpHeaderValue.HttpLeadingHeader(key, ""));
					else
						for (String value : values) {
							headerHandler.handleLeadingHeader(new HttpHeaderValue.HttpLeadingHeader(key, value));
							// A Cookie value is split on ';' and each piece parsed alone, so "a=1;
							// b=2" yields cookies from "a=1" and " b=2".
							if ("Cookie".equalsIgnoreCase(key)) {
								for (var c : value.split(";")) {
									for (var cookie : HttpCookie.parse(c))
										headerHandler.handleLeadingCookie(new HttpCookieValue.HttpLeadingCookie(cookie));
								}
							}
						}
				}

			} finally {
				headerHandler.doneWithLeadingHeaders();
			}
		}
		
		// If a header handler already closed the response, parameter handling is skipped.
		if (!response.isOpen())
			return;
		
		HttpParametersHandler parametersHandler = service.parametersHandler(response);
		try {
			// Pairs are split on '&' and then at the first '='; "x=1&y" yields (x, "1") and (y,
			// null). Both sides are URL-decoded.
			String uri = msg.uri();
			int sep = uri.indexOf('?');
			if (sep>=0) {
				if (parametersHandler == null)
					throw newException(HttpStatus.StandardHttpStatus.BAD_REQUEST, "qsParamtersNotSupported", 
							"QueryString parameters are not supported by this service");
					for (String p : uri.substring(sep+1).split("&")) {
						String key, value;
						sep = p.indexOf('=');
						if (sep!=-1) {
							key = WebUtil.urlDecode(p.substring(0, sep));
							value = WebUtil.urlDecode(p.substring(sep+1));
						} else {
							key = WebUtil.urlDecode(p);
							value = null;
						}
						parametersHandler.handleQueryStringParameter(new HttpQueryStringParameter(key, value));
					}
					
			}
			
			String contentType = this.contentType;
			if (contentType != null) {
				// Whitespace is removed, the value lowercased and ';' appended so the prefix test
				// matches with or without parameters: "Application/X-WWW-Form-Urlencoded;
				// charset=UTF-8" becomes "application/x-www-form-urlencoded;charset=utf-8;".
				contentType = contentType.replaceAll("\\s*", "").toLowerCase()+";";
				if (contentType.startsWith("application/x-www-form-urlencoded;")) {
					if (parametersHandler == null)
						throw newException(HttpStatus.StandardHttpStatus.BAD_REQUEST, "formParamtersNotSupported", 
								"Form parameters are not supported by this service");
	
					// Keeping the parameters handler lets handleContent deliver decoded form
					// fields to it.
					decoder = new HttpPostRequestDecoder(msg);
					pHandler = parametersHandler;
				}
				
			}
		} finally {
			// Form parameters are completed in processRequest once the body has been decoded
			if (decoder==null && parametersHandler != null)
				parametersHandler.handleParametersComplete();
		}
	}

	/**
	 * Long.parseLong throws NumberFormatException for a non-numeric trailing Content-Length, which
	 * propagates after doneWithTrailingHeaders runs.
	 */
	@SuppressWarnings("null")
	void handleLastContent(@NonNull LastHttpContent msg) throws Exception {
		// Trailing headers are processed only while the response is open; once it is closed this
		// method does nothing.
		if (response.isOpen()) {
			HttpTrailingHeaderHandler headerHandler = service.trailingHeaderHandler(response);
			if (headerHandler!=null) {
				try {
					for(Map.Entry<String,String> header : msg.trailingHeaders()) {
						String key = header.getKey();
						String value = header.getValue();
						if (key==null || value==null)
							continue;
						if (key.equalsIgnoreCase("Content-Type"))
							contentType = value;
						else if (key.equalsIgnoreCase("Content-Length"))
							contentLength = Long.parseLong(value);
						headerHandler.handleTrailingHeader(new HttpHeaderValue.HttpTrailingHeader(key, value));
						// Unlike leading headers, a trailing Cookie value is parsed whole, without
						// splitting on ';'.
						if ("Cookie".equalsIgnoreCase(key)) {
							for (var cookie : HttpCookie.parse(value))
								headerHandler.handleTrailingCookie(new HttpCookieValue.HttpTrailingCookie(cookie));
						}
					}
				} finally {
					headerHandler.doneWithTrailingHeaders();
				}
			}
		}
	}

	/**
	 * Three modes: form decoding, the final chunk, and an intermediate chunk. Content handlers are
	 * chosen with the contentType and contentLength known at that point.
	 */
	void handleContent(@NonNull HttpContent msg) throws Exception {
		if (!response.isOpen())
			return;
		
		HttpContentHandler cHandler = this.cHandler;
		HttpPostRequestDecoder decoder = this.decoder;
		LastHttpContent last = CommonUtil.tryCast(LastHttpContent.class, msg);
		
		// Every chunk is offered to the decoder; only Attribute items become form parameters, and
		// EndOfDataDecoderException just means the decoder has been drained for now.
		if (decoder != null) {
			HttpParametersHandler pHandler = CommonUtil.asNonNull(this.pHandler);
			decoder.offer(msg);
			try {
				while (decoder.hasNext()) {
					var data = decoder.next();
					if (data instanceof Attribute attr)
						pHandler.handleFormParameter(new HttpFormParameter(attr.getName(), attr.getValue()));
				}
			} catch (HttpPostRequestDecoder.EndOfDataDecoderException e) {
				// Nothing to do
			}
			if (last != null) {
				decoder.destroy();
				this.decoder = null;
			}
		} else if (last != null) {
			// An empty body with no handler creates none. cHandler is cleared afterwards so
			// processRequest does not complete the content a second time.
			if (cHandler != null) {
				if (msg.content().readableBytes()>0) 
					cHandler.handleContent(new NettyByteBufByteArray(msg.content()));
				cHandler.handleContentComplete();
			} else if (msg.content().readableBytes()>0) {
				cHandler = this.cHandler = service.contentHandler(response, contentType, contentLength);
				if (cHandler==null) 
					throw newException(HttpStatus.StandardHttpStatus.BAD_REQUEST, "contentNotSupported", 
							"HTTP payload content is not supported by this service")
							.add("contentType", contentType)
							.add("contentLength", contentLength);
				cHandler.handleContent(new NettyByteBufByteArray(msg.content()));
				cHandler.handleContentComplete();
			}
			this.cHandler = null;
		} else if (cHandler == null) {
			cHandler = this.cHandler = service.contentHandler(response, contentType, contentLength);
			if (cHandler==null)
				throw newException(HttpStatus.StandardHttpStatus.BAD_REQUEST, "contentNotSupported", 
						"HTTP payload content is not supported by this service")
						.add("contentType", contentType)
						.add("contentLength", contentLength);
			cHandler.handleContent(new NettyByteBufByteArray(msg.content()));
		} else {
			cHandler.handleContent(new NettyByteBufByteArray(msg.content()));
		}
	}

	/**
	 * First error wins, keeping the root cause rather than failures raised while cleaning up.
	 */
	void trySetException(@NonNull Throwable e) {
		if (errorMode == null)
			errorMode = e;
	}

	/**
	 * Runs only if the request has not been closed; the service is told to close, then contexts
	 * and decoder are released.
	 */
	void processChannelInactive() {
		if (!closed) {
			logger.log(ctx, Level.INFO, "Open service received inactive channel notificaton");
			try {
				service.handleClose();
			} catch (Exception e) {
				logger.log(ctx, Level.INFO, "Exception closing service: $[exception (debugString)]", e);
			} finally {
				close();
			}
		}
	}

	/**
	 * True once an error is recorded, the response is closed, or the request is closed.
	 */
	boolean readyForProcssing() {
		return errorMode != null || !response.isOpen() || closed;
	}

	void processRequest() {
		if (closed || !response.isOpen())
			return;
		
		try {
			HttpParametersHandler pHandler = this.pHandler;
			if (pHandler != null) {
				try {
					// Completes form parameters deferred by handleInitialRequest; failures are
					// recorded rather than thrown.
					pHandler.handleParametersComplete();
				} catch (Exception e) {
					trySetException(e);
				}
			}
			
			HttpContentHandler cHandler = this.cHandler;
			// Still set only when the last chunk was never handled; the content is failed when an
			// error is recorded, otherwise completed.
			if (cHandler != null) {
				Throwable error = errorMode;
				try {
					if (error != null)
						cHandler.handleContentFailed(error);
					else
						cHandler.handleContentComplete();
				} catch (Exception e) {
					trySetException(e);
				}
			}
			
			if (errorMode == null) {
				try {
					service.handleRequest(response);
				} catch (Exception e) {
					trySetException(e);
				}
			}

			Throwable error = errorMode;
			if (error != null) {
				// A client that closed early is only logged. Otherwise the service may still
				// answer while the response is open; after that the error can only be logged.
				if (error instanceof ClientClosedException) {
					logger.log(ctx, Level.INFO, "Client closed early");
				} else if (response.isOpen()) {
					try {
						service.handleException(response, error);
					} catch (Exception e) {
						logger.log(ctx, Level.INFO, "Exception handling error $[exception]", e);
					}
				} else
					logger.log(ctx, Level.INFO, "Exception after response generated: $[exception]", error);
			}
		} finally {
			// Nested finally blocks make service.handleClose and close run even when an earlier
			// step throws. A response.close failure is recorded after error handling, so it shows
			// only in errorMode.
			try {
				response.close();
			} catch (Exception e) {
				trySetException(e);
			} finally {
				try {
					service.handleClose();
				} catch (Exception e) {
					logger.log(ctx, Level.INFO, "Exception closing service: $[exception (debugString)]", e);
				} finally {
					close();
				}
			}
		}
	}

	/**
	 * Replaces the named read timeout handler in place, keeping its name; the duration is
	 * truncated to milliseconds, so 1500 microseconds becomes 1 ms.
	 */
	public void setReadTimeout(@NonNull Duration readTimeout) {
		long millis = readTimeout.toMillis();
		chHandlerCtx.pipeline().replace(HttpServerFactory.readTimeoutHandler, HttpServerFactory.readTimeoutHandler, new ReadTimeoutHandler(millis,TimeUnit.MILLISECONDS));
	}

	/**
	 * Replaces an existing write timeout handler; when none exists, replace throws
	 * NoSuchElementException and a new one is added just before the HTTP handler.
	 */
	public void setWriteTimeout(@NonNull Duration writeTimeout) {
		long millis = writeTimeout.toMillis();
		ChannelPipeline pipeline = chHandlerCtx.pipeline();
		try {
			pipeline.replace(HttpServerFactory.writeTimeoutHandler, HttpServerFactory.writeTimeoutHandler, new WriteTimeoutHandler(millis,TimeUnit.MILLISECONDS));
			logger.log(ctx, Level.INFO, "Replaced WritTimeoutHandler");
		} catch (NoSuchElementException e) {
			logger.log(ctx, Level.INFO, "Adding new WritTimeoutHandler");
			pipeline.addBefore(HttpServerFactory.httpHandler, HttpServerFactory.writeTimeoutHandler, new WriteTimeoutHandler(millis,TimeUnit.MILLISECONDS));
		}
	}

	/**
	 * False after close; otherwise the channel must be both open and active.
	 */
	public boolean isOpen() {
		if (closed)
			return false;
		var ch = chHandlerCtx.channel();
		return ch.isOpen() && ch.isActive();
	}
}
