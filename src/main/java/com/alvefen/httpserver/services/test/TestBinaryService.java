/*
 * A test service at /System/test/bin that answers GET with a fixed binary body. processRequest
 * sets chunked encoding, a version header and an octet-stream content type. It then writes the
 * values 0 through 127 in order and logs the response.
 */
package com.alvefen.httpserver.services.test;

import com.alvefen.core.lang.Level;
import com.alvefen.httpserver.io.HttpByteWriter;
import com.alvefen.httpserver.service.HttpServiceType;
import com.alvefen.httpserver.services.BaseSystemService;
import com.alvefen.httpserver.spi.HttpServerResponse;
import com.alvefen.httpserver.spi.HttpServiceSpi;
import com.alvefen.support.http.HttpMethod;
import com.alvefen.support.http.header.HttpHeaderKey;

import org.checkerframework.checker.nullness.qual.NonNull;

public final class TestBinaryService extends BaseSystemService {	
	public static final @NonNull HttpServiceType<TestBinaryService> type = new HttpServiceType<>(TestBinaryService.class)
			.factory(TestBinaryService::new)
			.add("/System/test/bin",HttpMethod.StandardHttpMethod.GET);
	
	private TestBinaryService(@NonNull HttpServiceSpi serviceSpi) {
		super(serviceSpi);
	}	

	@Override
	protected void processRequest(@NonNull HttpServerResponse response) throws Exception {
		response.useChunkedEncoding(true);
		response.setHeader(HttpHeaderKey.version, "2023-02-24");
		response.setHeader(HttpHeaderKey.contentType, "application/octet-stream");
		// try-with-resources closes the stream before the response is logged.
		try(HttpByteWriter out = response.openOutputStream()) {
			// One write per value of i, from 0 up to 127.
			for (int i = 0;i<128;++i)
				out.write(i);
		}
		logger.log(ctx, Level.INFO, "Wrote $[#1]", response);
	}
}
