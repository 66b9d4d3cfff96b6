/*
 * A test service at /Test/slow/response that waits before sending any body. A delay value, given
 * in whole seconds, overrides the 60-second default. processRequest sets status 200 with chunked
 * encoding, pauses for the delay, then writes one UTF-8 line. That line says whether the pause
 * completed.
 */
package com.alvefen.httpserver.services.test;

import com.alvefen.core.io.CommonMimeType;
import com.alvefen.core.lang.Level;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.httpserver.io.HttpTextWriter;
import com.alvefen.httpserver.service.HttpServiceType;
import com.alvefen.httpserver.service.HttpValueReceiverSupport;
import com.alvefen.httpserver.services.BaseSystemService;
import com.alvefen.httpserver.spi.HttpServerResponse;
import com.alvefen.httpserver.spi.HttpServiceSpi;
import com.alvefen.httpserver.value.HttpValue;
import com.alvefen.support.http.HttpMethod;
import com.alvefen.support.http.HttpStatus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class SlowResponseService extends BaseSystemService implements HttpValueReceiverSupport {
	public static final @NonNull HttpServiceType<SlowResponseService> type = new HttpServiceType<>(SlowResponseService.class)
			.factory(SlowResponseService::new)
			.add("/Test/slow/response", HttpMethod.StandardHttpMethod.GET,HttpMethod.StandardHttpMethod.POST,HttpMethod.StandardHttpMethod.PUT,HttpMethod.StandardHttpMethod.DELETE,HttpMethod.StandardHttpMethod.HEAD);

	private SlowResponseService(@NonNull HttpServiceSpi serviceSpi) {
		super(serviceSpi);
	}

	/**
	 * Default wait, replaced per request when a delay value is handled.
	 */
	private @NonNull Duration delay = Duration.ofSeconds(60);
	
	@Override
	public void handleHttpValue(@NonNull HttpValue httpValue) throws Exception {
		if (httpValue.doesKeyMatch("delay")) {
			@Nullable Object rawValue = httpValue.value();
			// Integer.parseInt needs a whole number, e.g. "5" gives a 5s delay, while "1.5" or
			// other text throws NumberFormatException out of handleHttpValue.
			if (rawValue != null)
				delay = Duration.ofSeconds(Integer.parseInt(CommonUtil.asNonNull("delay", rawValue.toString())));
		}
	}

	@Override
	protected void processRequest(@NonNull HttpServerResponse httpResponse) throws IOException {
		// Status and encoding are set before the wait; the body is written only after it.
		httpResponse.useChunkedEncoding(true).setResponse(HttpStatus.StandardHttpStatus.OK);
		logger.log(ctx, Level.INFO, "Sleeping for 60s");
		// The result picks the wording below: true gives "Successfully slept", false gives "Tried
		// to sleep".
		boolean success = CommonUtil.trySleep(delay);
		logger.log(ctx, Level.INFO, "Sending response");
		try (HttpTextWriter out = httpResponse.openWriter(CommonMimeType.plain.withCharSet(StandardCharsets.UTF_8),true)) {
			if (success)
				out.printfln("Successfully slept for $[#1]s", delay.getSeconds());
			else
				out.printfln("Tried to sleep for $[#1]s",delay.getSeconds());
		}
	}
	
}
