/*
 * Registers scripted services through TestHttp.service to check how a response handles headers
 * added after the header is sent, headers set from another thread, and failures before or after
 * the header goes out. The tests read responses raw so that trailers and chunk framing are
 * visible.
 */
package com.alvefen.httpserver.spi;

import static com.alvefen.support.http.HttpMethod.StandardHttpMethod.GET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.httpserver.HttpServer;
import com.alvefen.httpserver.TestHttp;
import com.alvefen.support.http.HttpStatus.StandardHttpStatus;

import io.netty.handler.codec.http.cookie.DefaultCookie;

import org.junit.jupiter.api.Test;

class HttpServerResponseTest {
	/**
	 * Writes and closes the body before adding a cookie, so the cookie arrives after the header
	 * has gone out.
	 */
	private static TestHttp.Answer lateCookie(boolean chunked) {
		return response -> {
			response.useChunkedEncoding(chunked);
			try (var out = response.openWriter()) {
				out.println("body");
			}
			response.addCookie(new DefaultCookie("late", "1"));
		};
	}

	@Test
	void headersAddedAfterTheHeaderAreTrailersInChunkedModeOnly() throws Exception {
		try (HttpServer server = TestHttp.start(TestHttp.factory()
				.register(TestHttp.service(lateCookie(true)), "/chunked", GET)
				.register(TestHttp.service(lateCookie(false)), "/plain", GET))) {
			// In chunked mode the late cookie goes in the trailer after the zero chunk. The body
			// line is one chunk of 6 bytes, "body" plus CRLF.
			String chunked = TestHttp.raw(server, "GET /chunked HTTP/1.1\nHost: x\n\n");
			assertTrue(chunked.startsWith("HTTP/1.1 200 OK\r\n"), chunked);
			assertTrue(chunked.endsWith("\r\n6\r\nbody\r\n\r\n0\r\nSet-Cookie: late=1\r\n\r\n"), chunked);

			// Without chunking there is no trailer, so the late cookie never appears and the body
			// follows the header as written.
			String plain = TestHttp.raw(server, "GET /plain HTTP/1.1\nHost: x\n\n");
			assertTrue(plain.startsWith("HTTP/1.1 200 OK\r\n"), plain);
			assertTrue(plain.endsWith("\r\n\r\nbody\r\n"), plain);
			assertFalse(plain.contains("late"), plain);
		}
	}

	@Test
	void aResponseWrittenFromAnotherThreadKeepsItsHeaderAndTrailer() throws Exception {
		// The service thread waits in join while another thread sets a header, writes the body,
		// sets a second header and closes the response.
		var worker = TestHttp.service(response -> {
			Thread thread = new Thread(() -> {
				response.useChunkedEncoding(true).setHeader("X-Leading", "1");
				try (var out = response.openWriter()) {
					out.println("body");
				}
				response.setHeader("X-Trailing", "2");
				response.close();
			});
			thread.start();
			thread.join();
		});
		try (HttpServer server = TestHttp.start(TestHttp.factory().register(worker, "/worker", GET))) {
			String response = TestHttp.raw(server, "GET /worker HTTP/1.1\nHost: x\n\n");
			// Only the text before the first blank line is the header. X-Leading, set before
			// writing, is there, and X-Trailing, set after, appears only in the trailer.
			String header = response.substring(0, response.indexOf("\r\n\r\n"));
			assertTrue(header.contains("\r\nX-Leading: 1") && !header.contains("X-Trailing"), response);
			assertTrue(response.endsWith("\r\n0\r\nX-Trailing: 2\r\n\r\n"), response);
		}
	}

	@Test
	void aResetIsRefusedOnceTheHeaderIsSent() throws Exception {
		// Status and header are set but nothing is written, so the header has not been sent when
		// the exception comes. The response is reset to a 500 that keeps neither the 201 status
		// nor X-Gone.
		var before = TestHttp.service(response -> {
			response.setResponse(StandardHttpStatus.CREATED).setHeader("X-Gone", "1");
			throw new IllegalStateException("before");
		});
		// Closing the writer sends the header and body first, so the later exception cannot change
		// the 200 and the client gets the partial body.
		var after = TestHttp.service(response -> {
			try (var out = response.openWriter()) {
				out.println("partial");
			}
			throw new IllegalStateException("after");
		});
		try (HttpServer server = TestHttp.start(TestHttp.factory()
				.register(before, "/before", GET).register(after, "/after", GET))) {
			var reset = TestHttp.get(server, "/before");
			assertEquals(500, reset.statusCode());
			// The error code header carries the thrown exception's class name.
			assertEquals("java.lang.IllegalStateException", reset.headers().firstValue("X-Error-Code").orElse(null));
			assertFalse(reset.headers().firstValue("X-Gone").isPresent());
			assertTrue(reset.body().contains("<pre>\r\njava.lang.IllegalStateException\r\n</pre>"), reset.body());

			var kept = TestHttp.get(server, "/after");
			assertEquals(200, kept.statusCode());
			assertEquals("partial\r\n", kept.body());
		}
	}
}
