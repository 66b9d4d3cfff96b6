/*
 * A test service at /Test/slow/payload that streams a chunked text body in timed blocks. Values
 * keyed runs and sleep set how many blocks are written (default 30) and the pause after each block
 * in milliseconds (default 1000). They only take effect if they are handled before processRequest
 * runs. Each block is flushed before its pause, so the client sees data arrive gradually. With the
 * defaults the body takes about 30 seconds.
 */
package com.alvefen.httpserver.services.test;

import com.alvefen.core.lang.Level;
import com.alvefen.core.type.JavaTypes;
import com.alvefen.core.type.Type;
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
import com.alvefen.support.http.header.HttpHeaderKey;

import java.time.Duration;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class SlowPayloadService extends BaseSystemService implements HttpValueReceiverSupport {
	public static final @NonNull HttpServiceType<SlowPayloadService> type = new HttpServiceType<>(SlowPayloadService.class)
			.factory(SlowPayloadService::new)
			.add("/Test/slow/payload", HttpMethod.StandardHttpMethod.GET,HttpMethod.StandardHttpMethod.POST,HttpMethod.StandardHttpMethod.PUT,HttpMethod.StandardHttpMethod.DELETE,HttpMethod.StandardHttpMethod.HEAD);

	private SlowPayloadService(@NonNull HttpServiceSpi serviceSpi) {
		super(serviceSpi);
	}

	private long sleepMs = 1000;
	/**
	 * Zero or a negative value writes no blocks, only the closing Done line.
	 */
	private int runs = 30;
	
	@Override
	public void handleHttpValue(@NonNull HttpValue value) {
		@Nullable Object rawValue = value.value();
		// Values with no payload are skipped and not logged.
		if (rawValue != null) {
			logger.log(ctx, Level.INFO, "Received value $[#1]",value);
			// Keys are compared exactly, case included; any other key is logged but changes
			// nothing.
			if ("runs".equals(value.key()))
				runs = JavaTypes.int32.convert(ctx,Type.valueOf(rawValue),rawValue);
			else if ("sleep".equals(value.key()))
				sleepMs = JavaTypes.int64.convert(ctx,Type.valueOf(rawValue),rawValue);
		}
	}

	@Override
	protected void processRequest(@NonNull HttpServerResponse httpResponse) {
		httpResponse.setResponse(HttpStatus.StandardHttpStatus.OK)
			.useChunkedEncoding(true)
			.setHeader(HttpHeaderKey.contentType, "text/plain; charset=UTF-8");

		// try-with-resources closes the writer even if a write fails part-way.
		try (HttpTextWriter out = httpResponse.openWriter()) {
			for (int idx = 1; idx <= runs; idx++) {
				logger.log(ctx, Level.INFO, "Writing block $[#1]", idx);
				// Blocks are numbered from 1, e.g. runs=3 writes sets #1, #2 and #3.
				out.printfln("-----------------------------Here is data set #$[#1]-------------------------------------------\n",idx);
				out.flush();
				// The pause also follows the last block, so runs=3 with sleep=500 waits about 1.5s
				// in total before Done.
				CommonUtil.trySleep(Duration.ofMillis(sleepMs));
			}
			out.println("Done");
		}
		
		// Reports the run count this request actually used.
		httpResponse.setHeader("X-Runs", Integer.toString(runs));
	}
}
