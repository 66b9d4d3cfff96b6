package com.alvefen.httpserver.spi;

import static com.alvefen.support.http.HttpMethod.StandardHttpMethod.GET;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.text.TextValueWriter;
import com.alvefen.httpserver.HttpServer;
import com.alvefen.httpserver.TestHttp;

import org.junit.jupiter.api.Test;

/**
 * HttpTextValueWriter, as openJsonWriter gives it, and HttpJsonWriter write the same JSON.
 */
class HttpJsonWriterTest {
	private static final ActorContext ctx = SaSystem.system().newCommandLineContext();

	private static void write(HttpServerResponse response, TextValueWriter json) {
		json.writeKeyValue(ctx, "text", "say \"hi\"\\\n\t\u0001é");
		json.flush();
		json.writeKeyValue(ctx, new MultiPartName("flushed"), response.payloadLength());
		json.writeKeyValue(ctx, "yes", true);
		json.writeKeyValue(ctx, "none", null);
		try (var list = json.writeArray("list")) {
			list.writeValue(ctx, 1.5);
			try (var item = list.writeObject()) {
				item.writeKeyValue(ctx, "k", "v");
			}
			list.writeArray().close();
		}
		json.writeObject("empty").close();
	}

	@Test
	void bothWritersWriteTheSameJson() throws Exception {
		var valueWriter = TestHttp.service(response -> {
			try (var json = response.openJsonWriter()) {
				write(response, json);
			}
		});
		var jsonWriter = TestHttp.service(response -> {
			try (var json = new HttpJsonWriter(response.openWriter(HttpServerResponse.jsonMimeType, true))) {
				write(response, json);
			}
		});
		try (HttpServer server = TestHttp.start(TestHttp.factory()
				.register(valueWriter, "/value", GET).register(jsonWriter, "/json", GET))) {
			String expected = "{\"text\":\"say \\\"hi\\\"\\\\\\n\\t\\u0001é\",\"flushed\":34,\"yes\":true,\"none\":null,"
					+ "\"list\":[1.5,{\"k\":\"v\"},[]],\"empty\":{}}\r\n";
			for (String path : new String[] {"/value", "/json"}) {
				var response = TestHttp.get(server, path);
				assertEquals("application/json; charset=UTF-8", response.headers().firstValue("Content-Type").orElse(null));
				assertEquals(expected, response.body(), path);
			}
		}
	}
}
