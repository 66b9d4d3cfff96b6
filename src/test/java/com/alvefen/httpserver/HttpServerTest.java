package com.alvefen.httpserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvefen.httpserver.services.system.SystemServiceCatalog;

import org.junit.jupiter.api.Test;

class HttpServerTest {
	@Test
	void pingAnswersPong() throws Exception {
		try (HttpServer server = TestHttp.start(TestHttp.factory().register(SystemServiceCatalog.catalog))) {
			var response = TestHttp.get(server, "/System/ping");
			assertEquals(200, response.statusCode());
			assertEquals("Pong\r\n", response.body());
		}
	}
}
