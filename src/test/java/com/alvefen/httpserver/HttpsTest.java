/*
 * Starts servers that speak TLS, with a generated self-signed key or one the caller supplies, and
 * talks to them through TestHttp.tls sockets that trust any server certificate. The repeat service
 * reports a client certificate as a clientCerts value when the client presents one. That report is
 * how these tests see what the server learned of the client.
 */
package com.alvefen.httpserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.io.IOException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

import org.junit.jupiter.api.Test;

class HttpsTest {
	private static final String repeat = "GET /Test/repeat HTTP/1.1\nHost: localhost\n\n";
	private static final String clientIssuer = "Received value clientCerts[CN=client.test]";

	@Test
	void selfSignedCertServesPingOverTls() throws Exception {
		try (HttpServer server = TestHttp.start(TestHttp.services().useSelfSignedCert())) {
			assertTrue(server.getLocalAddress().startsWith("https://"), server.getLocalAddress());
			String response = TestHttp.raw(TestHttp.tls(server), "GET /System/ping HTTP/1.1\nHost: localhost\n\n");
			assertTrue(response.startsWith("HTTP/1.1 200"), response);
			assertTrue(response.endsWith("Pong\r\n\r\n0\r\n\r\n"), response);
		}
	}

	@Test
	void requiredClientCertRefusesClientWithoutOneAndPassesIssuerToService() throws Exception {
		KeyManager client = TestHttp.keyManager(new SelfSignedCertificate("client.test"));
		// trustAll accepts any client certificate, and true makes one required. A client with no
		// key manager fails, which raw shows as an IOException.
		try (HttpServer server = TestHttp.start(TestHttp.services().useSelfSignedCert(TestHttp.trustAll, true))) {
			assertThrows(IOException.class, () -> TestHttp.raw(TestHttp.tls(server), repeat));
			String response = TestHttp.raw(TestHttp.tls(server, client), repeat);
			assertTrue(response.startsWith("HTTP/1.1 200"), response);
			assertTrue(response.contains(clientIssuer + "\r\n"), response);
		}
	}

	@Test
	void optionalClientCertWithCallersKeyManagerServesBothClients() throws Exception {
		// The server uses the caller's key manager instead of a generated certificate, as the peer
		// principal CN=server.test shows. false makes the client certificate optional.
		X509KeyManager keyManager = (X509KeyManager)TestHttp.keyManager(new SelfSignedCertificate("server.test"));
		KeyManager client = TestHttp.keyManager(new SelfSignedCertificate("client.test"));
		try (HttpServer server = TestHttp.start(TestHttp.services().useSsl(keyManager, TestHttp.trustAll, false))) {
			try (var socket = TestHttp.tls(server)) {
				assertEquals("CN=server.test", socket.getSession().getPeerPrincipal().getName());
			}
			// Without a client certificate the request still succeeds and no clientCerts line
			// appears. With one, the service reports it.
			String without = TestHttp.raw(TestHttp.tls(server), repeat);
			assertTrue(without.startsWith("HTTP/1.1 200"), without);
			assertFalse(without.contains("clientCerts"), without);
			String with = TestHttp.raw(TestHttp.tls(server, client), repeat);
			assertTrue(with.contains(clientIssuer + "\r\n"), with);
		}
	}
}
