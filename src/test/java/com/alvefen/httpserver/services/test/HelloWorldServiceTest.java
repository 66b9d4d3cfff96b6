package com.alvefen.httpserver.services.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.httpserver.HttpServer;
import com.alvefen.httpserver.TestHttp;

import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

class HelloWorldServiceTest {
	@Test
	void answersEveryPathOverHttpsWithItsJson() throws Exception {
		try (HttpServer server = TestHttp.start(TestHttp.factory()
				.setReadTimeout(Duration.ofSeconds(60))
				.setWriteTimeout(Duration.ofSeconds(60))
				.setResourceNotFoundHandler(HelloWorldService.type)
				.useSelfSignedCert())) {
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(null, InsecureTrustManagerFactory.INSTANCE.getTrustManagers(), null);
			HttpClient client = HttpClient.newBuilder().sslContext(ssl).version(HttpClient.Version.HTTP_1_1).build();
			HttpResponse<String> response = client.send(HttpRequest.newBuilder(
					URI.create("https://localhost:" + TestHttp.port(server) + "/any/path?x=1")).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals(200, response.statusCode());
			assertEquals("Hello from the Hello World Service", response.headers().firstValue("X-Hello-World").orElseThrow());
			assertEquals("application/json; charset=UTF-8", response.headers().firstValue("Content-Type").orElseThrow());
			String body = response.body();
			assertTrue(body.startsWith("{\"info\":{\"method\":\"GET\",\"uri\":\"/any/path\","), body);
			assertTrue(body.contains("\"chunked\":true,\"sync\":false,\"certChain\":null}"), body);
			assertTrue(body.contains("\"Host\":\"localhost:" + TestHttp.port(server) + "\""), body);
			assertTrue(body.endsWith("\"path\":{},\"queryStringParameters\":{\"x\":\"1\"},\"formParameters\":{},\"content\":[]}\r\n"), body);
		}
	}
}
