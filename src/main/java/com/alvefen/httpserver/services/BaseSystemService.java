/*
 * Shared base for the system HTTP services: the constructor copies the logger, request key and
 * context from the service SPI, and handleRequest logs the request, adds permissive CORS headers
 * and then hands off to the subclass's processRequest. handleException turns a failure into a
 * small HTML error page, but only when the response can still be reset. An HttpServiceException
 * supplies its own status, code and message, and any other throwable becomes a 500 response that
 * shows only the exception's class name.
 */
package com.alvefen.httpserver.services;

import com.alvefen.core.io.CommonMimeType;
import com.alvefen.core.lang.Level;
import com.alvefen.core.lang.detail.MutableDetails;
import com.alvefen.core.log.Logger;
import com.alvefen.core.log.impl.LogEntry;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.spi.TextPrintable;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.core.util.WebUtil;
import com.alvefen.httpserver.io.HttpTextWriter;
import com.alvefen.httpserver.lang.HttpServiceException;
import com.alvefen.httpserver.path.HttpRequestKey;
import com.alvefen.httpserver.service.HttpService;
import com.alvefen.httpserver.spi.HttpServerResponse;
import com.alvefen.httpserver.spi.HttpServiceSpi;
import com.alvefen.support.http.HttpStatus;
import com.alvefen.support.http.header.HttpHeaderKey;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

@SuppressWarnings("nullness")
public abstract class BaseSystemService implements HttpService {
	protected final @NonNull HttpServiceSpi serviceSpi;
	protected final @NonNull HttpRequestKey reqKey;
	protected @NonNull ActorContext ctx;
	protected final @NonNull Logger logger;

	/**
	 * Reads logger, requestKey and ctx from the SPI once, so subclasses use these fields instead
	 * of going back to serviceSpi for them.
	 */
	protected BaseSystemService(@NonNull HttpServiceSpi serviceSpi) {
		this.serviceSpi = serviceSpi;
		this.logger = serviceSpi.logger();
		this.reqKey = serviceSpi.requestKey();
		this.ctx = serviceSpi.ctx();
	}

	@SideEffectFree
	@Override
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass()).done().toString();
	}

	@Override
	public void handleRequest(@NonNull HttpServerResponse httpResponse)
			throws Exception {
		// Logged at USAGE before any header is touched, so every request is recorded even if
		// processRequest fails; protocol is added to the details but is not used by the message
		// template.
		logger.log(ctx,Level.USAGE,
				new MutableDetails().add(LogEntry.messageKey,
						"Received $[method] $[path] from $[remoteAddr]")
						.add("method",reqKey.httpMethod())
						.add("protocol",serviceSpi.isHttps()?"https":"http")
						.add("path",reqKey.uri())
						.add("remoteAddr",serviceSpi.remoteAddress()
								.getHostString()));

		// These are set before processRequest runs, so they are already on the response before any
		// subclass writes its body.
		httpResponse.setHeader(HttpHeaderKey.allowOrigin,"*");
		httpResponse.setHeader(HttpHeaderKey.exposeHeaders,"*");
		processRequest(httpResponse);
	}

	@Override
	public void handleException(@NonNull HttpServerResponse response,
			@NonNull Throwable exception)
					throws Exception {
		// A TextPrintable exception is logged through its own printable form, and anything else is
		// substituted into a message template.
		if (exception instanceof TextPrintable textPrintable)
			logger.log(ctx,Level.EXCEPTION,textPrintable);
		else
			logger.log(ctx,Level.EXCEPTION,"Encountered exception $[exception]",exception);
		if (exception instanceof @NonNull HttpServiceException e) {
			@NonNull HttpStatus status = e.httpStatus();
			@NonNull String code = e.toKey().toString();
			// A null localized message falls back to the literal "Error", so the page and log line
			// always have a message.
			@NonNull String msg = CommonUtil.firstNonNull(e.getMessage(ctx),"Error");
			logger.log(ctx,Level.INFO,
					"Service encountered HttpServiceException: $[#1]: $[#2]",
					code,msg,e);

			// tryReset must succeed before a new status and headers are set; if it fails, this
			// branch writes nothing further.
			if (response.tryReset()) {
				// Chunking is turned off, the connection is closed, and the error code is sent
				// both as the status reason and as the errorCode header.
				response
				.useChunkedEncoding(false)
				.setResponse(status,code)
				.setHeader(HttpHeaderKey.connection,"close")
				.setHeader(HttpHeaderKey.errorCode,code)
				.setHeader(HttpHeaderKey.contentType,
						"text/html; charset=UTF-8")
				;

				try (HttpTextWriter out = response.openWriter(CommonMimeType.html,false)) {
					out.println("<html>");
					out.println("<head>");
					// Code, status and message are HTML-encoded before going into the page,
					// because they can contain markup characters.
					out.printfln("<title>$[#1]</title>",WebUtil.htmlEncode(code));
					out.println("</head>");
					out.println("<body>");
					out.printfln("<h1>$[#1]</h1>",WebUtil.htmlEncode(status.toString()));
					out.printfln("<p>$[#1.]</p>",WebUtil.htmlEncode(msg));

					out.println("</body>");
					out.println("</html>");
				}
			}
		} else {
			logger.log(ctx,Level.INFO,
					"Service encountered exception: $[exception]",exception);
			// The same reset guard applies here; when it fails, the else branch at the end only
			// logs the response.
			if (response.tryReset()) {
			response
				.useChunkedEncoding(false)
				.setResponse(HttpStatus.StandardHttpStatus.INTERNAL_SERVER_ERROR)
				.setHeader(HttpHeaderKey.contentType,
						"text/html; charset=UTF-8")
				.setHeader(HttpHeaderKey.connection,"close")
				.setHeader(HttpHeaderKey.errorCode,exception.getClass().getName())
				;

			try (HttpTextWriter out = response.openWriter(CommonMimeType.html,false)) {
				out.println("<html>");
				out.println("<head>");
				out.println("<title>Internal Server Error</title>");
				out.println("</head>");
				out.println("<body>");
				out.println("<pre>");
				// The stack trace goes to the log above; the client is told only the exception's class.
				out.println(WebUtil.htmlEncode(exception.getClass().getName()));
				out.println("</pre>");
				out.println("</body>");
				out.println("</html>");
			}
			} else {
				logger.log(ctx,Level.INFO,
						"Could not perform reset on $[#1]",
						response);
			}

		}
	}

	/**
	 * Subclasses write the actual response here; it is called only from handleRequest, after the
	 * logging and CORS headers.
	 */
	protected abstract void processRequest(
			@NonNull HttpServerResponse httpResponse)
					throws Exception
	;

	/**
	 * Nothing to release by default; subclasses that hold resources can override it.
	 */
	@Override
	public void handleClose()
	throws Exception {
	}
}
