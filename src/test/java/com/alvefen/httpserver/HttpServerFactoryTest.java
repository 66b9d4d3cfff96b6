/*
 * Checks the options of HttpServerFactory by starting a real server with each one and driving it
 * over plain sockets or the JDK HTTP client. Most servers come from TestHttp on a free port and
 * are closed by try-with-resources. The last test stops and closes its server by hand so it can
 * see the effect of each step. Socket timeouts of ten or twenty seconds make a server that never
 * answers or never closes fail its test rather than hang it.
 */
package com.alvefen.httpserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.httpserver.services.system.PingService;
import com.alvefen.httpserver.services.system.SystemServiceCatalog;
import com.alvefen.support.http.HttpMethod.StandardHttpMethod;

import java.io.InputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The options of HttpServerFactory, each through a server it builds.
 */
class HttpServerFactoryTest {
	/**
	 * An empty anonymous message, compared by identity in messagesReachTheMessageHandler, so only
	 * this instance makes the handler there answer true.
	 */
	private static final HttpServerMessage message = new HttpServerMessage() {
	};

	@Test
	void readTimeoutClosesAnIdleConnection() throws Exception {
		try (HttpServer server = TestHttp.start(TestHttp.factory().setReadTimeout(Duration.ofSeconds(1)));
				Socket socket = new Socket("localhost", TestHttp.port(server))) {
			// The client sends nothing, so readAllBytes ends only when the server closes after its
			// one-second read timeout. The 900 ms bound leaves slack for timer granularity. The
			// ten-second socket timeout turns a server that never closes into a
			// SocketTimeoutException.
			socket.setSoTimeout(10000);
			long start = System.nanoTime();
			socket.getInputStream().readAllBytes();
			assertTrue(System.nanoTime() - start >= 900_000_000L);
		}
	}

	@Test
	void writeTimeoutClosesAConnectionThatIsNotRead() throws Exception {
		// 512 blocks of 64 KiB make 33,554,432 bytes, which the server writes while the client
		// reads nothing, so the write stalls.
		byte[] block = new byte[1 << 16];
		int blocks = 512;
		var flood = TestHttp.service(response -> {
			try (var out = response.openOutputStream()) {
				for (int i = 0; i < blocks; i++)
					out.write(block);
			}
		});
		try (HttpServer server = TestHttp.start(TestHttp.factory().setWriteTimeout(Duration.ofSeconds(1))
				.register(flood, "/flood", StandardHttpMethod.GET));
				Socket socket = new Socket("localhost", TestHttp.port(server))) {
			socket.setSoTimeout(10000);
			socket.getOutputStream().write("GET /flood HTTP/1.1\r\nHost: x\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			// Reading nothing for three seconds lets the one-second write timeout fire on the
			// stalled write. readAllBytes then drains what was buffered until the close, and a
			// count below 33,554,432 shows the connection was cut.
			Thread.sleep(3000);
			byte[] received = socket.getInputStream().readAllBytes();
			assertTrue(received.length < blocks * block.length, "all " + received.length + " bytes sent");
		}
	}

	@Test
	void acceptorThreadsOfTheirOwnServeRequests() throws Exception {
		// With setIoAcceptors(1) the server still accepts and routes /System/ping through the
		// system catalog.
		try (HttpServer server = TestHttp.start(TestHttp.factory().setIoAcceptors(1).register(SystemServiceCatalog.catalog))) {
			assertEquals("Pong\r\n", TestHttp.get(server, "/System/ping").body());
		}
	}

	@Test
	void aServiceServesTheUriAndMethodsItIsRegisteredFor() throws Exception {
		// PingService is registered under a URI of its own and answers there. The system catalog
		// is not registered, so its usual path gives 404.
		try (HttpServer server = TestHttp.start(TestHttp.factory()
				.register(PingService.type, "/other/ping", StandardHttpMethod.GET))) {
			assertEquals("Pong\r\n", TestHttp.get(server, "/other/ping").body());
			assertEquals(404, TestHttp.get(server, "/System/ping").statusCode());
		}
	}

	@Test
	void theResourceNotFoundHandlerAnswersUnroutedPaths() throws Exception {
		// A path that matches no registration goes to the not-found handler, here PingService, so
		// even /nowhere answers Pong.
		try (HttpServer server = TestHttp.start(TestHttp.factory().setResourceNotFoundHandler(PingService.type))) {
			assertEquals("Pong\r\n", TestHttp.get(server, "/nowhere").body());
		}
	}

	@Test
	void messagesReachTheMessageHandler() throws Exception {
		// The handler answers true only for this message. The second server, built without a
		// handler, answers false for the same message.
		try (HttpServer server = TestHttp.start(TestHttp.factory().setMsgHandler(msg -> msg == message))) {
			assertTrue(server.handleMessage(message));
		}
		try (HttpServer server = TestHttp.start(TestHttp.factory())) {
			assertFalse(server.handleMessage(message));
		}
	}

	/**
	 * Collects the live threads named by Netty's default NIO event loop naming, so the bind test
	 * can tell which ones the failed start created.
	 */
	private static Set<Thread> eventLoopThreads() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().startsWith("nioEventLoopGroup")).collect(Collectors.toSet());
	}

	@Test
	void aFailedBindShutsDownTheEventLoops() throws Exception {
		// A ServerSocket bound to a free port holds that port, so the server's bind on it fails
		// with BindException.
		try (ServerSocket taken = new ServerSocket(0)) {
			Set<Thread> before = eventLoopThreads();
			assertThrows(BindException.class, () -> TestHttp.start(new HttpServerFactory(taken.getLocalPort())));
			// Threads present now but not before were started by the failed newServer. At least
			// one must have appeared, and each must end within ten seconds.
			Set<Thread> started = eventLoopThreads();
			started.removeAll(before);
			assertFalse(started.isEmpty());
			for (Thread thread : started)
				thread.join(10000);
			assertTrue(started.stream().noneMatch(Thread::isAlive));
		}
	}

	/**
	 * The socket of a closed server channel may still accept until its selector lets it go.
	 */
	private static boolean refusesConnections(HttpServer server) throws Exception {
		// Tries up to 100 times with a 20 ms pause after each accepted connect, about two seconds
		// in all, and answers true at the first refused connect.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("localhost", TestHttp.port(server))) {
				Thread.sleep(20);
			} catch (ConnectException e) {
				return true;
			}
		}
		return false;
	}

	@Test
	void stopServerRefusesNewConnectionsAndCloseEndsTheOpenOnes() throws Exception {
		// Not in try-with-resources, because stopServer and close are called at separate points so
		// each one's effect can be checked.
		HttpServer server = TestHttp.start(TestHttp.factory().register(SystemServiceCatalog.catalog));
		byte[] ping = "GET /System/ping HTTP/1.1\r\nHost: x\r\n\r\n".getBytes(StandardCharsets.UTF_8);
		try (Socket socket = new Socket("localhost", TestHttp.port(server))) {
			socket.setSoTimeout(20000);
			InputStream in = socket.getInputStream();
			socket.getOutputStream().write(ping);
			// The chunked reply ends with the body's chunk, the last chunk 0 and an empty trailer.
			assertTrue(TestHttp.read(in).endsWith("Pong\r\n\r\n0\r\n\r\n"));
			// stopServer closes the listening channel. join then returns, isOpen turns false and
			// new connects are refused.
			server.stopServer();
			server.join();
			assertFalse(server.isOpen());
			assertTrue(refusesConnections(server));
			// The connection accepted before the stop still serves a second request on the same
			// socket.
			socket.getOutputStream().write(ping);
			assertTrue(TestHttp.read(in).endsWith("Pong\r\n\r\n0\r\n\r\n"));
			// close ends the connection that is still open too, so the next read sees end of
			// stream.
			server.close();
			assertEquals(-1, in.read());
		}
	}
}
