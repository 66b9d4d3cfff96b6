/*
 * Tests the Netty HTTP client against live servers: a plain GET, fixed-length and chunked
 * payloads, streaming a request while reading the reply, HTTPS trust, read and write timeouts,
 * refused connections, bodies ended by length, close or reset, and a shared event loop group. One
 * server starts before all the tests and closes after them, and tests that need another server or
 * a raw socket make their own. Each request is submitted through a NettyHttpClientResponseFactory,
 * and its body is read from a ByteArrayListReader that blocks until bytes arrive or the body ends.
 */
package com.alvefen.support.http.client.netty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.data.int8.stream.ByteArrayListReader;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.httpserver.HttpServer;
import com.alvefen.httpserver.TestHttp;
import com.alvefen.httpserver.lang.ClientClosedException;
import com.alvefen.httpserver.services.system.SystemServiceCatalog;
import com.alvefen.support.http.HttpMethod.StandardHttpMethod;
import com.alvefen.support.http.HttpStatus;
import com.alvefen.support.http.HttpProtocol.StandardHttpProtocol;
import com.alvefen.support.http.client.HttpClientException;
import com.alvefen.support.http.client.HttpClientPayloadProvider;
import com.alvefen.support.http.client.HttpClientRequest;
import com.alvefen.support.http.client.support.ClientTimeoutSupport;
import com.alvefen.support.http.client.support.HttpsCertificateSupport;
import com.alvefen.support.http.header.HttpHeaderKey;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The 60-second limit applies to each test, which also bounds every blocking read.
 */
@Timeout(60)
class NettyHttpClientTest {
	/**
	 * Shared by all the tests; only the event loop group test makes fresh contexts.
	 */
	private static final ActorContext ctx = SaSystem.system().newCommandLineContext();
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
	 * Builds a plain HTTP request to the shared server, with the path given as segments such as
	 * System and ping.
	 */
	private static HttpClientRequest request(StandardHttpMethod method, String... path) {
		return new HttpClientRequest(method, StandardHttpProtocol.http, "localhost", TestHttp.port(server)).setPath(path);
	}

	/** Reads the body until the server ends it. */
	private static String body(NettyHttpClientResponse resp) throws Exception {
		StringBuilder text = new StringBuilder();
		ByteArrayListReader reader = resp.readResponse();
		// hasMore blocks until bytes are buffered or the body ends, and each pass takes all that
		// is buffered, so the loop stops only at the end of the response.
		while (reader.hasMore())
			text.append(reader.readArray(reader.available()).read(TextCodec.utf8));
		return text.toString();
	}

	@Test
	void getReadsStatusHeadersAndBody() throws Exception {
		NettyHttpClientResponse resp = request(StandardHttpMethod.GET, "System", "ping")
				.submit(ctx, new NettyHttpClientResponseFactory());
		// Waiting for the exchange to end first means the status and headers below are complete.
		assertTrue(resp.waitForDone());
		assertEquals(HttpStatus.StandardHttpStatus.OK, resp.status());
		assertEquals("OK", resp.tryGetResponseMessage());
		assertEquals("text/plain; charset=UTF-8", resp.headers().tryGetRawHeader("content-type"));
		assertEquals("Pong\r\n", body(resp));
	}

	/**
	 * A null chunk size or fixed size leaves that choice unset; write hands over the whole text in
	 * one call.
	 */
	private static HttpClientPayloadProvider payload(String text, Integer chunkSize, Long fixedSize) {
		return new HttpClientPayloadProvider() {
			public Integer chunkSize() {
				return chunkSize;
			}

			public Long fixedSize() {
				return fixedSize;
			}

			public void write(ByteWriter out) {
				out.write(ByteArray.valueOf(TextCodec.utf8, text));
			}
		};
	}

	@Test
	void payloadIsSentWithContentLengthOrChunked() throws Exception {
		// A fixed size goes out in one piece, a chunk size in chunks of that size; either replaces
		// the other's header
		for (String[] job : new String[][] { { "10", null, "\"Content-Length\":\"10\"", "[\"hello echo\"]" },
				{ null, "4", "\"Transfer-Encoding\":\"chunked\"", "[\"hell\",\"o ec\",\"ho\"]" } }) {
			// Each job gives the fixed size, the chunk size, the header the echo must report and
			// the pieces it received. The request first sets Transfer-Encoding and a wrong
			// Content-Length of 99, and the payload's settings must replace both. With fixed size
			// 10 only Content-Length 10 is echoed. With chunk size 4 the ten bytes of hello echo
			// arrive as hell, o ec and ho.
			String echo = body(request(StandardHttpMethod.POST, "System", "echo")
					.setHeader(HttpHeaderKey.contentType, "text/plain")
					.setHeader(HttpHeaderKey.transferEncoding, "chunked")
					.setHeader(HttpHeaderKey.contentLength, 99L)
					.include(payload("hello echo", job[1] == null ? null : Integer.valueOf(job[1]),
							job[0] == null ? null : Long.valueOf(job[0])))
					.submit(ctx, new NettyHttpClientResponseFactory()));
			// The echoed headers object must hold exactly Content-Type followed by the one chosen
			// length header.
			assertTrue(echo.contains("\"headers\":{\"Content-Type\":\"text/plain\"," + job[2] + "}")
					&& echo.contains("\"content\":" + job[3]), echo);
		}
	}

	@Test
	void openRequestStreamsChunksAndReadsEchoBetweenWrites() throws Exception {
		// The body is written after submit, through openOutputStream, with a chunk size of 16.
		NettyHttpClientResponse resp = request(StandardHttpMethod.GET, "Test", "repeat")
				.submit(ctx, new NettyHttpClientResponseFactory(false).chunkSize(16));
		// The reader is taken before any write, so replies can be read while the request is still
		// open.
		ByteArrayListReader reader = resp.readResponse();
		// Closing the stream ends the request body, after which the service is expected to send
		// its closing Done! line.
		try (ByteWriter out = resp.openOutputStream()) {
			for (String text : new String[] { "one", "three" }) {
				out.write(ByteArray.valueOf(TextCodec.utf8, text));
				// flush sends the bytes now, so the service can answer before the stream closes.
				out.flush();
				// The service answers each piece with a count of its bytes: Received 3 byte(s) for
				// one, then Received 5 byte(s) for three.
				String line = "Received " + text.length() + " byte(s)\r\n";
				String read = "";
				// Reading one byte at a time stops exactly at the end of the expected line, so no
				// byte of a later reply is taken early; if hasMore is false, the body ended before
				// the line arrived.
				while (!read.endsWith(line)) {
					assertTrue(reader.hasMore(), read);
					read += reader.readArray(1).read(TextCodec.utf8);
				}
			}
		}
		// Closing before the last read shows the buffered rest of the body can still be read.
		resp.close();
		assertTrue(body(resp).endsWith("Done!\r\n"));
	}

	@Test
	void httpsWithInsecureTrustReachesSelfSignedServer() throws Exception {
		// This server uses a self-signed certificate, which the JDK's default trust does not
		// accept.
		try (HttpServer https = TestHttp.start(TestHttp.factory().register(SystemServiceCatalog.catalog).useSelfSignedCert())) {
			NettyHttpClientResponse resp = new HttpClientRequest(StandardHttpMethod.GET, StandardHttpProtocol.https,
					"localhost", TestHttp.port(https)).setPath("System", "ping")
					.include(new HttpsCertificateSupport().setInsecure())
					.submit(ctx, new NettyHttpClientResponseFactory());
			assertEquals("Pong\r\n", body(resp));
			// Without the insecure trust the JDK's trust managers reject the self-signed certificate
			assertThrows(HttpClientException.class, () -> new HttpClientRequest(StandardHttpMethod.GET, StandardHttpProtocol.https,
					"localhost", TestHttp.port(https)).setPath("System", "ping")
					.submit(ctx, new NettyHttpClientResponseFactory()));
		}
	}

	@Test
	void readTimeoutEndsTheWaitAndRefusalFails() throws Exception {
		// The slow service holds its server thread for 60 s, so each timeout gets a server of its own
		for (Duration timeout : new Duration[] { Duration.ofSeconds(1), Duration.ofMillis(500) })
			try (HttpServer slow = TestHttp.start()) {
				// The slow service does not answer within the timeout, so only the client's read
				// timeout can end the wait.
				NettyHttpClientResponse resp = new HttpClientRequest(StandardHttpMethod.GET, StandardHttpProtocol.http,
						"localhost", TestHttp.port(slow)).setPath("Test", "slow", "response")
						.include(new ClientTimeoutSupport(timeout))
						.submit(ctx, new NettyHttpClientResponseFactory(false));
				// Only the read timeout's exception ends the body, and it fails the response
				assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> resp.readResponse().hasMore()));
				// After the timeout, waitForDone throws instead of returning, and no status was
				// ever received.
				assertThrows(HttpClientException.class, resp::waitForDone);
				assertFalse(resp.hasStatus());
			}

		int port;
		// Port 0 picks a free port, and closing the socket leaves nothing listening there, so the
		// connection below is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The refusal surfaces from submit as an HttpClientException.
		assertThrows(HttpClientException.class, () -> new HttpClientRequest(StandardHttpMethod.GET,
				StandardHttpProtocol.http, "localhost", port).submit(ctx, new NettyHttpClientResponseFactory()));
	}

	@Test
	void subSecondWriteTimeoutEndsAStalledUpload() throws Exception {
		// The connection is never accepted nor read, so the upload stalls once the buffers are full
		try (ServerSocket silent = new ServerSocket(0)) {
			NettyHttpClientResponse resp = new HttpClientRequest(StandardHttpMethod.POST, StandardHttpProtocol.http,
					"localhost", silent.getLocalPort()).include(new ClientTimeoutSupport(Duration.ofMillis(500)) {
						public Duration readTimeout() {
							return null;
						}
					}).submit(ctx, new NettyHttpClientResponseFactory(false).chunkSize(8192));
			ByteWriter out = resp.openOutputStream();
			// 100000 writes of 8192 bytes, 819,200,000 bytes in all, cannot drain into a peer that
			// never reads, so the write timeout must close the connection and a later write must
			// throw ClientClosedException within 10 seconds.
			assertThrows(ClientClosedException.class, () -> assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
				for (int idx = 0; idx < 100000; idx++)
					out.write(new byte[8192]);
			}));
		}
	}

	/** Answers one request with the given bytes, then closes the connection, with a reset if asked. */
	private static NettyHttpClientResponse answer(String response, boolean reset) throws Exception {
		// Binds a free port for a server that answers once.
		try (ServerSocket server = new ServerSocket(0)) {
			NettyHttpClientResponse resp = new HttpClientRequest(StandardHttpMethod.GET, StandardHttpProtocol.http,
					"localhost", server.getLocalPort()).submit(ctx, new NettyHttpClientResponseFactory(false));
			try (Socket socket = server.accept()) {
				String head = "";
				// The request head is read up to its blank line, so the answer goes out only after
				// the whole request has arrived.
				while (!head.endsWith("\r\n\r\n"))
					head += (char)socket.getInputStream().read();
				socket.getOutputStream().write(response.getBytes(StandardCharsets.UTF_8));
				// Linger on with a zero timeout makes the close send a reset; with reset false,
				// linger is off and the close is normal.
				socket.setSoLinger(reset, 0);
			}
			return resp;
		}
	}

	@Test
	void aBodyEndedByItsLengthOrTheCloseArrivesWholeAndACutOffOneFails() throws Exception {
		// The decoder hands the end of a fixed-length body over in its last message
		NettyHttpClientResponse whole = answer("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello", false);
		assertEquals("hello", body(whole));
		assertTrue(whole.waitForDone());
		// A server that ends the body by closing leaves no connection to end the request on
		NettyHttpClientResponse closed = answer("HTTP/1.1 404 Not Found\r\n\r\ngone", false);
		// With no Content-Length the body runs until the close, which also completes the response.
		assertTrue(closed.waitForDone());
		// Closing before reading shows the buffered body stays readable after close.
		closed.close();
		assertEquals("gone", body(closed));
		// A body cut off by a close or a reset fails the response
		for (boolean reset : new boolean[] { false, true }) {
			// Content-Length promises 10 bytes, but only the three of abc arrive before the close
			// or reset.
			NettyHttpClientResponse cut = answer("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nabc", reset);
			// In both cases waitForDone must throw rather than hang, and the 10-second bound fails
			// the test if it waits.
			assertThrows(HttpClientException.class, () -> assertTimeoutPreemptively(Duration.ofSeconds(10), cut::waitForDone));
		}
	}

	@Test
	void oneEventLoopGroupServesEveryRequest() throws Exception {
		// The resource is looked up before any request is made.
		NettyClientResource resource = SaSystem.system().getResource(ctx, NettyClientResource.resourceKey);
		for (int idx = 0; idx < 2; idx++)
			assertEquals("Pong\r\n", body(request(StandardHttpMethod.GET, "System", "ping")
					.submit(SaSystem.system().newCommandLineContext(), new NettyHttpClientResponseFactory())));
		// The same resource object comes back afterwards, under yet another context, so one group
		// serves all contexts.
		assertSame(resource, SaSystem.system().getResource(SaSystem.system().newCommandLineContext(), NettyClientResource.resourceKey));
		// Finishing requests must not shut down the shared group.
		assertFalse(resource.group.isShuttingDown());
	}
}
