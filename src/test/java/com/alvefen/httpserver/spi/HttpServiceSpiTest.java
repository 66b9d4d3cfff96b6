/*
 * Checks three things about the server's service interface. A binary test service must turn away
 * request values it does not take with a 400 and a matching X-Error-Code. A service that answers
 * before a chunked body is read must leave the connection able to serve the next request. A path
 * and method pair may be bound only once. Each server is started from a factory of registrations
 * and closed by try-with-resources when its test ends.
 */
package com.alvefen.httpserver.spi;

import static com.alvefen.support.http.HttpMethod.StandardHttpMethod.GET;
import static com.alvefen.support.http.HttpMethod.StandardHttpMethod.POST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.httpserver.HttpServer;
import com.alvefen.httpserver.HttpServerFactory;
import com.alvefen.httpserver.TestHttp;
import com.alvefen.httpserver.service.HttpContentHandler;
import com.alvefen.httpserver.service.HttpService;
import com.alvefen.httpserver.service.HttpServiceType;
import com.alvefen.httpserver.services.system.PingService;
import com.alvefen.httpserver.services.system.SystemServiceCatalog;
import com.alvefen.httpserver.services.test.TestBinaryService;

import java.net.http.HttpRequest.BodyPublishers;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HttpServiceSpiTest {
	@Test
	void valuesToAServiceThatTakesNoneAreBadRequests() throws Exception {
		// The binary service is bound with a path parameter on GET and without one on GET and
		// POST, so a path parameter, a query string, a form body and a text body can each reach
		// it.
		try (HttpServer server = TestHttp.start(TestHttp.factory()
				.register(TestBinaryService.type, "/bin/$[id]", GET)
				.register(TestBinaryService.type, "/bin", GET, POST))) {
			// Each key is both the assertion message and the exact value expected back in
			// X-Error-Code.
			var requests = Map.of(
					"GET.bin.1.pathParamtersNotSupported", TestHttp.request(server, "/bin/1"),
					"GET.bin.qsParamtersNotSupported", TestHttp.request(server, "/bin?x=1"),
					"POST.bin.formParamtersNotSupported", TestHttp.request(server, "/bin")
							.header("Content-Type", "application/x-www-form-urlencoded").POST(BodyPublishers.ofString("f=1")),
					"POST.bin.contentNotSupported", TestHttp.request(server, "/bin")
							.header("Content-Type", "text/plain").POST(BodyPublishers.ofString("text")));
			for (var request : requests.entrySet()) {
				var response = TestHttp.send(request.getValue());
				assertEquals(400, response.statusCode(), request.getKey());
				// The header must equal the key exactly, so a changed error code on the server
				// fails here.
				assertEquals(request.getKey(), response.headers().firstValue("X-Error-Code").orElse(null));
				assertTrue(response.body().contains("<h1>400 Bad Request</h1>"), response.body());
			}
			// A GET with no values still succeeds with a 128-character body, which shows the 400s
			// come from the extra values and not from the service.
			assertEquals(128, TestHttp.get(server, "/bin").body().length());
		}
	}

	/**
	 * Answers as soon as a body starts, and keeps the connection.
	 */
	static final class EarlyAnswer implements HttpService {
		@Override
		public HttpContentHandler contentHandler(HttpServerResponse response, String contentType, Long contentLength) {
			// Closing the response here answers before any body byte is read, and returning null
			// gives the body no handler; the test below expects the server to drop the rest of
			// that body itself.
			response.close();
			return null;
		}

		/**
		 * The remaining callbacks do nothing, as only the early answer is under test.
		 */
		@Override
		public void handleRequest(HttpServerResponse response) {
		}

		@Override
		public void handleException(HttpServerResponse response, Throwable exception) {
		}

		@Override
		public void handleClose() {
		}
	}

	@Test
	void theRestOfABodyAnsweredEarlyIsDroppedAndTheConnectionServesTheNextRequest() throws Exception {
		// EarlyAnswer gets a service type built on the spot, whose factory makes a new instance,
		// and is bound to POST /early beside a ping service for the second request.
		try (HttpServer server = TestHttp.start(TestHttp.factory()
				.register(new HttpServiceType<>(EarlyAnswer.class).factory(spi -> new EarlyAnswer()), "/early", POST)
				.register(PingService.type, "/ping", GET))) {
			// Both requests share one raw connection: a chunked POST with two five-byte chunks and
			// the zero chunk, followed at once by a GET; lines end in bare newlines, which the
			// server is expected to accept.
			String response = TestHttp.raw(server, "POST /early HTTP/1.1\nHost: x\nTransfer-Encoding: chunked\n\n"
					+ "5\nhello\n5\nworld\n0\n\nGET /ping HTTP/1.1\nHost: x\n\n");
			// The early answer, closed with no content, is expected as a 204.
			assertTrue(response.startsWith("HTTP/1.1 204 No Content\r\n"), response);
			// The ping reply ends with its Pong chunk and the zero-length chunk, and no 500 may
			// appear anywhere, so neither the dropped chunks nor the ping failed.
			assertTrue(response.endsWith("Pong\r\n\r\n0\r\n\r\n") && !response.contains("500"), response);
		}
	}

	@Test
	void aPathAndMethodAreBoundOnce() {
		// The system catalog binds /System/ping for GET, among other routes.
		HttpServerFactory factory = TestHttp.factory().register(SystemServiceCatalog.catalog);
		// A second GET binding on the same path throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> factory.register(PingService.type, "/System/ping", GET));
		// The same path under another method is accepted, so uniqueness holds per path and method
		// pair.
		factory.register(PingService.type, "/System/ping", POST);
	}
}
