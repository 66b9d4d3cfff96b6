/*
 * A test service at /System/empty that answers GET, POST, PUT, DELETE and HEAD without writing a
 * body. Each incoming value is logged. A value keyed x-nocontent clears a per-instance flag, so
 * contentHandler then replies 204 and closes the response at once. A value keyed x-exception makes
 * value handling fail with an exception. When content is still allowed, processRequest only
 * switches on chunked encoding.
 */
package com.alvefen.httpserver.services.test;

import com.alvefen.core.lang.Level;
import com.alvefen.httpserver.service.HttpContentHandler;
import com.alvefen.httpserver.service.HttpServiceType;
import com.alvefen.httpserver.service.HttpValueReceiverSupport;
import com.alvefen.httpserver.services.BaseSystemService;
import com.alvefen.httpserver.spi.HttpServerResponse;
import com.alvefen.httpserver.spi.HttpServiceSpi;
import com.alvefen.httpserver.value.HttpValue;
import com.alvefen.support.http.HttpMethod;
import com.alvefen.support.http.HttpStatus;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class EmptyService extends BaseSystemService implements HttpValueReceiverSupport {
	
	public static final @NonNull HttpServiceType<EmptyService> type = new HttpServiceType<>(EmptyService.class).factory(EmptyService::new)
		.add("/System/empty", HttpMethod.StandardHttpMethod.GET,HttpMethod.StandardHttpMethod.POST,HttpMethod.StandardHttpMethod.PUT,HttpMethod.StandardHttpMethod.DELETE,HttpMethod.StandardHttpMethod.HEAD);
	
	private EmptyService(@NonNull HttpServiceSpi spi) {
		super(spi);
	}

	/**
	 * Starts true and is never set back once an x-nocontent value clears it; it only has an effect
	 * if that value is handled before contentHandler is called.
	 */
	private boolean allowContent = true;
	
	@Override
	public void handleHttpValue(@NonNull HttpValue httpValue) throws Exception {
		logger.log(ctx, Level.INFO, "Received $[#1]",httpValue);
		if (httpValue.doesKeyMatch("x-nocontent"))
			allowContent = false;
		if (httpValue.doesKeyMatch("x-exception")) {
			logger.log(ctx, Level.INFO, "Throwing exception");
			// The exception leaves handleHttpValue after the log line, so the log shows the value
			// was reached before the failure.
			throw new Exception("I was asked to throw an exception");
		}
	}
	

	@Override
	public @Nullable HttpContentHandler contentHandler(@NonNull HttpServerResponse response, @Nullable String contentType,
			@Nullable Long contnetLength) throws Exception {
		// When content is disabled, answer immediately with 204 and close the response
		if (!allowContent)
			response.useChunkedEncoding(false)
				.setResponse(HttpStatus.StandardHttpStatus.NO_CONTENT, "Absolutely no content!")
				.close();
		// Null is returned on both paths, whether or not the response was closed above.
		return null;
	}



	@Override
	protected void processRequest(@NonNull HttpServerResponse response) throws Exception {
		// Only the encoding is set; nothing is written to the body here.
		response.useChunkedEncoding(true);
	}
}
