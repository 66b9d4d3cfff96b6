/*
 * Runs the hello world service as the not-found handler of a TLS server, so any path reaches it,
 * and checks its headers, its JSON echo of the request and its trailer.
 */
package com.alvefen.httpserver.services.test;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.httpserver.HttpServer;
import com.alvefen.httpserver.TestHttp;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class HelloWorldServiceTest {
	@Test
	void answersEveryPathOverHttpsWithItsJson() throws Exception {
		try (HttpServer server = TestHttp.start(TestHttp.factory()
				.setReadTimeout(Duration.ofSeconds(60))
				.setWriteTimeout(Duration.ofSeconds(60))
				.setResourceNotFoundHandler(HelloWorldService.type)
				.useSelfSignedCert())) {
			String response = TestHttp.raw(TestHttp.tls(server), "GET /any/path?x=1 HTTP/1.1\nHost: localhost\n\n");
			assertTrue(response.startsWith("HTTP/1.1 200 OK\r\n"), response);
			assertTrue(response.contains("X-Hello-World: Hello from the Hello World Service\r\n"), response);
			assertTrue(response.contains("Content-Type: application/json; charset=UTF-8\r\n"), response);
			assertTrue(response.contains("{\"info\":{\"method\":\"GET\",\"uri\":\"/any/path\","), response);
			// certChain is null because the client offers no certificate, and Host is the only
			// header sent.
			assertTrue(response.contains("\"chunked\":true,\"sync\":false,\"certChain\":null},\"headers\":{\"Host\":\"localhost\"},"
					+ "\"cookies\":{},\"path\":{},\"queryStringParameters\":{\"x\":\"1\"},\"formParameters\":{},\"content\":[]}\r\n"), response);
			// The chunked body closes with the X-Service-Chunked trailer.
			assertTrue(response.endsWith("\r\n0\r\nX-Service-Chunked: true\r\n\r\n"), response);
		}
	}
}
