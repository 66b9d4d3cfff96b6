/*
 * Starts one server with the system and test catalogs for the whole class and checks the answer of
 * each service. Most tests go through the JDK HTTP client, and raw sockets are used where a test
 * needs exact bytes or a hand-written chunked request. Body checks use assertContainsInOrder,
 * which fixes the order of fragments but not the text between them, such as the remote port or the
 * other headers.
 */
package com.alvefen.httpserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the system and test services, each over a real connection.
 */
class HttpServerTest {
	/**
	 * Created once in start and closed once in stop, and shared by every test.
	 */
	private static HttpServer server;

	@BeforeAll
	static void start() throws Exception {
		server = TestHttp.start();
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	/**
	 * Searches for each part from the end of the part before. For text "abc" and parts "a" then
	 * "c", the search for c starts at index 1 and finds it at 2. A part that is missing, or found
	 * only before that point, fails the test.
	 */
	private static void assertContainsInOrder(String text, String... parts) {
		int from = 0;
		for (String part : parts) {
			int at = text.indexOf(part, from);
			assertTrue(at >= 0, () -> "missing " + part + " in " + text);
			from = at + part.length();
		}
	}

	@Test
	void pingAnswersPong() throws Exception {
		var response = TestHttp.get(server, "/System/ping");
		assertEquals(200, response.statusCode());
		assertEquals("Pong\r\n", response.body());
		assertEquals("2023-02-24", response.headers().firstValue("X-Version").orElse(null));
		// Ping refuses both a query string and an extra header with 400. The refusal carries an
		// X-Error-Code header and an HTML page that uses that code as its title.
		for (var refused : List.of(TestHttp.request(server, "/System/ping?a=1"),
				TestHttp.request(server, "/System/ping").header("X-Custom", "1"))) {
			response = TestHttp.send(refused);
			assertEquals(400, response.statusCode());
			assertEquals("GET.System.ping.valueNotSupported", response.headers().firstValue("X-Error-Code").orElse(null));
			assertContainsInOrder(response.body(), "<html>", "<title>GET.System.ping.valueNotSupported</title>",
					"<h1>400 Bad Request</h1>", "</html>");
		}
	}

	@Test
	void echoReportsTheRequest() throws Exception {
		// The path after /System/echo/ splits into echoParms, one segment, and varParms, the rest.
		// The query decodes %26 to &, and a key with no = gives null.
		String json = TestHttp.send(TestHttp.request(server, "/System/echo/a/b/c?x=1&y=%26&z")
				.header("Cookie", "a=1; b=2").header("X-Test", "v")).body();
		assertContainsInOrder(json, "{\"info\":{\"method\":\"GET\",\"uri\":\"/System/echo/a/b/c\",\"remote\":\"/127.0.0.1:",
				"\"chunked\":true,\"sync\":false},\"headers\":{", "\"X-Test\":\"v\"",
				"},\"cookies\":{\"a\":\"1\",\"b\":\"2\"},\"path\":{\"echoParms\":\"a\",\"varParms\":\"b/c\"},"
						+ "\"queryStringParameters\":{\"x\":\"1\",\"y\":\"&\",\"z\":null},\"formParameters\":{},\"content\":[]}\r\n");

		// A form-encoded body fills formParameters, with + decoded as a space, and leaves content
		// empty. With a single path segment, varParms is absent.
		json = TestHttp.send(TestHttp.request(server, "/System/echo/a")
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(BodyPublishers.ofString("f=1&g=two+words"))).body();
		assertContainsInOrder(json, "\"method\":\"POST\"", "\"path\":{\"echoParms\":\"a\"}",
				"\"formParameters\":{\"f\":\"1\",\"g\":\"two words\"},\"content\":[]");

		// A plain text body lands in content, and a path with no segments after echo gives an
		// empty path object.
		json = TestHttp.send(TestHttp.request(server, "/System/echo").header("Content-Type", "text/plain")
				.PUT(BodyPublishers.ofString("some text"))).body();
		assertContainsInOrder(json, "\"method\":\"PUT\"", "\"path\":{}", "\"formParameters\":{},\"content\":[\"some text\"]}");

		assertContainsInOrder(TestHttp.send(TestHttp.request(server, "/System/echo").DELETE()).body(),
				"{\"info\":{\"method\":\"DELETE\",\"uri\":\"/System/echo\"");

		// HEAD gets the same JSON content type a GET would, but an empty body.
		var head = TestHttp.send(TestHttp.request(server, "/System/echo").method("HEAD", BodyPublishers.noBody()));
		assertEquals(200, head.statusCode());
		assertEquals("application/json; charset=UTF-8", head.headers().firstValue("Content-Type").orElse(null));
		assertEquals("", head.body());
	}

	@Test
	void echoReportsTrailingHeadersOfAChunkedRequest() throws Exception {
		// TestHttp.raw sends the chunked body and its trailer field as written. The echo lists
		// X-Trailing after the leading headers.
		String response = TestHttp.raw(server, "POST /System/echo HTTP/1.1\nHost: x\nContent-Type: text/plain\n"
				+ "Transfer-Encoding: chunked\n\n5\nhello\n0\nX-Trailing: done\n\n");
		assertContainsInOrder(response, "\"headers\":{", "\"Transfer-Encoding\":\"chunked\"", "\"X-Trailing\":\"done\"}",
				"\"content\":[\"hello\"]}");
	}

	@Test
	void unroutedPathsAreNotFound() throws Exception {
		// The not-found page shows the method and path joined with no space and leaves out the
		// query string.
		var response = TestHttp.get(server, "/nothing/here?q=1");
		assertEquals(404, response.statusCode());
		assertContainsInOrder(response.body(), "<html>", "<h3>404: Resource Not Found</h3>",
				"<b>URI:</b> GET/nothing/here<br/>", "</html>");
	}

	@Test
	void emptyAnswersNoContentOrTheFailure() throws Exception {
		var response = TestHttp.get(server, "/System/empty");
		assertEquals(204, response.statusCode());
		assertEquals("", response.body());

		// The x-nocontent header makes the service answer with its own reason phrase and no
		// headers at all, even though the request carried a five-byte body.
		assertEquals("HTTP/1.1 204 Absolutely no content!\r\n\r\n", TestHttp.raw(server, "POST /System/empty HTTP/1.1\n"
				+ "Host: x\nx-nocontent: 1\nContent-Type: text/plain\nContent-Length: 5\n\nhello"));

		// x-exception makes the service throw, and the 500 page shows the exception's class in a
		// pre block.
		response = TestHttp.send(TestHttp.request(server, "/System/empty").header("x-exception", "1"));
		assertEquals(500, response.statusCode());
		assertContainsInOrder(response.body(), "<title>Internal Server Error</title>", "<pre>\r\njava.lang.Exception\r\n</pre>");
	}

	@Test
	void repeatStreamsWhatItReceives() throws Exception {
		// The repeat service reports the X-Value header and then one line per received chunk, 5
		// bytes for hello and 3 for abc. It ends with Done! and the zero chunk.
		String response = TestHttp.raw(server, "GET /Test/repeat HTTP/1.1\nHost: x\nX-Value: b\n"
				+ "Transfer-Encoding: chunked\n\n5\nhello\n3\nabc\n0\n\n");
		assertContainsInOrder(response, "HTTP/1.1 200 Sending stream back\r\n", "Received value HttpLeadingHeader[X-Value=b]\r\n",
				"Received 5 byte(s)\r\n", "Received 3 byte(s)\r\n", "Done!\r\n", "\r\n0\r\n");
	}

	@Test
	void slowPayloadSendsItsRunsThenATrailer() throws Exception {
		// runs=3 gives exactly three data sets numbered from 1, then Done and a trailer X-Runs
		// holding the count. The lowercase transfer-encoding header is what TestHttp.read checks
		// before it stops at the end of a chunked body.
		String response = TestHttp.raw(server, "GET /Test/slow/payload?runs=3&sleep=100 HTTP/1.1\nHost: x\n\n");
		assertContainsInOrder(response, "HTTP/1.1 200 OK\r\n", "transfer-encoding: chunked\r\n",
				"Here is data set #1-", "Here is data set #2-", "Here is data set #3-", "Done\r\n", "\r\n0\r\nX-Runs: 3\r\n\r\n");
		assertTrue(!response.contains("data set #4"));
	}

	@Test
	void slowResponseAnswersAfterItsDelay() throws Exception {
		// The delay parameter is in seconds, so the reply must not arrive sooner than one second
		// after the send.
		long start = System.nanoTime();
		assertEquals("Successfully slept for 1s\r\n", TestHttp.get(server, "/Test/slow/response?delay=1").body());
		assertTrue(System.nanoTime() - start >= 1_000_000_000L);
	}

	@Test
	void binarySendsBytesUpTo127() throws Exception {
		// Read as bytes rather than a string, so each byte from 0 to 127 is compared exactly.
		// expected holds each byte equal to its index.
		var response = TestHttp.client().send(TestHttp.request(server, "/System/test/bin").build(),
				HttpResponse.BodyHandlers.ofByteArray());
		byte[] expected = new byte[128];
		for (int i = 0; i < expected.length; i++)
			expected[i] = (byte)i;
		assertArrayEquals(expected, response.body());
		assertEquals("application/octet-stream", response.headers().firstValue("Content-Type").orElse(null));
	}

	@Test
	void expectContinueIsAnsweredBeforeTheBody() throws Exception {
		try (Socket socket = new Socket("localhost", TestHttp.port(server))) {
			socket.setSoTimeout(10000);
			// The headers go first, with Expect: 100-continue and no body. The server must answer
			// with the 25 bytes of HTTP/1.1 100 Continue and a blank line before the client writes
			// the five body bytes.
			socket.getOutputStream().write(("POST /System/echo HTTP/1.1\r\nHost: x\r\nContent-Type: text/plain\r\n"
					+ "Content-Length: 5\r\nExpect: 100-continue\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			assertEquals("HTTP/1.1 100 Continue\r\n\r\n",
					new String(socket.getInputStream().readNBytes(25), StandardCharsets.UTF_8));
			socket.getOutputStream().write("hello".getBytes(StandardCharsets.UTF_8));
			assertContainsInOrder(TestHttp.read(socket.getInputStream()), "HTTP/1.1 200 OK\r\n", "\"content\":[\"hello\"]}");
		}
	}
}
