/*
 * A test service at /Test/repeat that echoes a request back as a plain UTF-8 text stream. The
 * constructor sets status 200 and opens the writer up front. handleHttpValue and handleContent
 * then add one flushed line per value or byte chunk as they arrive. processRequest writes a final
 * line and closes the writer, so it has to run after every value and chunk has been handled.
 */
package com.alvefen.httpserver.services.test;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.io.CommonMimeType;
import com.alvefen.httpserver.io.HttpTextWriter;
import com.alvefen.httpserver.service.HttpContentReceiverSupport;
import com.alvefen.httpserver.service.HttpServiceType;
import com.alvefen.httpserver.service.HttpValueReceiverSupport;
import com.alvefen.httpserver.services.BaseSystemService;
import com.alvefen.httpserver.spi.HttpServerResponse;
import com.alvefen.httpserver.spi.HttpServiceSpi;
import com.alvefen.httpserver.value.HttpValue;
import com.alvefen.support.http.HttpMethod;
import com.alvefen.support.http.HttpStatus;

import java.nio.charset.StandardCharsets;

import org.checkerframework.checker.nullness.qual.NonNull;

public final class RepeatService extends BaseSystemService implements HttpValueReceiverSupport, HttpContentReceiverSupport {
	
	public static final @NonNull HttpServiceType<RepeatService> type = new HttpServiceType<>(RepeatService.class)
			.factory(RepeatService::new)
			.add("/Test/repeat",HttpMethod.StandardHttpMethod.GET);
	
	/**
	 * Opened once in the constructor and shared by all handlers; it is closed only in
	 * processRequest.
	 */
	private final @NonNull HttpTextWriter out;
	
	private RepeatService(@NonNull HttpServiceSpi serviceSpi) {
		super(serviceSpi);
		
		@NonNull HttpServerResponse response = serviceSpi.response();
		response.setResponse(HttpStatus.StandardHttpStatus.OK, "Sending stream back");
		out = response.openWriter(
				CommonMimeType.plain.withCharSet(StandardCharsets.UTF_8), true);
	}	

	@Override
	public void handleHttpValue(@NonNull HttpValue value) throws Exception {
		out.printfln("Received value $[#1]",value);
		// Flushing after each line sends it right away rather than holding it until the request
		// ends.
		out.flush();
	}
	@Override
	public void handleContent(@NonNull ByteArray data) throws Exception {
		// Only the chunk's byte count is echoed, never its bytes.
		out.printfln("Received $[#1] byte(s)",data.size());
		out.flush();
	}
	
	
	@Override
	protected void processRequest(@NonNull HttpServerResponse response) throws Exception {
		out.printfln("Done!");
		// Nothing may be written to out after this close.
		out.close();
	}

	
}
