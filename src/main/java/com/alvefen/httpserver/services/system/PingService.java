/*
 * Answers GET /System/ping with a plain-text "Pong" body and a fixed version header. Before
 * processRequest runs, handleHttpValue accepts only ordinary header values and throws a 400
 * service exception for every other value, which stops the request.
 */
package com.alvefen.httpserver.services.system;

import com.alvefen.core.io.CommonMimeType;
import com.alvefen.core.lang.Level;
import com.alvefen.httpserver.io.HttpTextWriter;
import com.alvefen.httpserver.service.HttpServiceType;
import com.alvefen.httpserver.service.HttpValueReceiverSupport;
import com.alvefen.httpserver.services.BaseSystemService;
import com.alvefen.httpserver.spi.HttpServerResponse;
import com.alvefen.httpserver.spi.HttpServiceSpi;
import com.alvefen.httpserver.value.HttpHeaderValue;
import com.alvefen.httpserver.value.HttpValue;
import com.alvefen.support.http.HttpMethod;
import com.alvefen.support.http.HttpStatus;
import com.alvefen.support.http.header.HttpHeaderKey;

import java.nio.charset.StandardCharsets;

import org.checkerframework.checker.nullness.qual.NonNull;

@SuppressWarnings("nullness")
public final class PingService
extends BaseSystemService
implements
HttpValueReceiverSupport
{

	public static final @NonNull HttpServiceType<PingService> type
			= new HttpServiceType<>(PingService.class)
				.factory(PingService::new)
				.add("/System/ping",HttpMethod.StandardHttpMethod.GET)
				;

	private PingService(@NonNull HttpServiceSpi serviceSpi) {
		super(serviceSpi);
	}

	@Override
	public void handleHttpValue(@NonNull HttpValue value)
			throws Exception {
		// Passes only header values whose key, lowercased, does not start with "x-": "Accept"
		// passes, "X-Trace" becomes "x-trace" and is rejected, and any query, path, cookie or form
		// value is rejected whatever its key.
		if ((value instanceof @NonNull HttpHeaderValue header)
				&& !header.key().toLowerCase().startsWith("x-")) {
			//ok
		} else {
			// The exception has status 400 and the key valueNotSupported, and carries the value's
			// type key, its key and the value itself.
			throw serviceSpi.newException(HttpStatus.StandardHttpStatus.BAD_REQUEST,
					"valueNotSupported",
					"$[#type] parameters are not supported by this service")
					.add("type",value.type().typeKey())
					.add("key",value.key())
					.add("value",value);
		}
	}

	@Override
	protected void processRequest(@NonNull HttpServerResponse response)
			throws Exception {
		response.useChunkedEncoding(true);
		response.setHeader(HttpHeaderKey.version,"2023-02-24");
		// The writer is opened with an explicit UTF-8 charset on the plain-text type.
		try (HttpTextWriter out=response.openWriter(CommonMimeType.plain
				.withCharSet(StandardCharsets.UTF_8),true)) {
			out.println("Pong");
		}
		// Logged after the writer is closed, so the response is logged once the body has been
		// written.
		logger.log(ctx,Level.INFO,"Wrote $[#1]",response);
	}
}
