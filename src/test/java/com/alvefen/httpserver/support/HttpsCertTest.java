/*
 * Tests HttpsCert, which holds an alias, a certificate, a private key, a client auth mode and a
 * JCE provider. Including it must serve TLS with that certificate, a client auth value that cannot
 * be used must fail the include with a keyed HttpServerException, and the certificate and key must
 * survive a conversion to an entity and back. JUnit makes a new instance for each test, so every
 * test gets a fresh self-signed certificate for cert.test, and a client auth value set in one test
 * never reaches another.
 */
package com.alvefen.httpserver.support;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.core.crypto.cert.SaX509Certificate;
import com.alvefen.core.crypto.key.SaRsaPrivateKey;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SaSystem;
import com.alvefen.httpserver.HttpServer;
import com.alvefen.httpserver.HttpServerFactory;
import com.alvefen.httpserver.TestHttp;

import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.security.interfaces.RSAPrivateKey;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

class HttpsCertTest {
	private final ActorContext ctx = SaSystem.system().newCommandLineContext();
	private final SelfSignedCertificate ssc;
	private final HttpsCert cert;

	HttpsCertTest() throws Exception {
		// Netty makes a new key pair with cert.test as the subject's CN, which the first test
		// checks.
		ssc = new SelfSignedCertificate("cert.test");
		// The key is cast to RSAPrivateKey, so this relies on Netty generating an RSA key.
		cert = new HttpsCert(ctx).init("web", new SaX509Certificate(ssc.cert()),
				new SaRsaPrivateKey((RSAPrivateKey)ssc.key()));
	}

	@Test
	void includeServesTlsWithTheCertificate() throws Exception {
		// These are the values when init sets neither: no client authentication and the JDK
		// provider.
		assertEquals("NONE", cert.getClientAuth());
		assertEquals("JDK", cert.getJceProvider());
		// The socket closes before the server, since try-with-resources closes in reverse order.
		try (HttpServer server = TestHttp.start(TestHttp.services().include(cert));
				SSLSocket socket = TestHttp.tls(server)) {
			// The peer principal is the subject of the server's certificate, which proves the
			// handshake used this one.
			assertEquals("CN=cert.test", socket.getSession().getPeerPrincipal().getName());
			String response = TestHttp.raw(socket, "GET /System/ping HTTP/1.1\nHost: localhost\n\n");
			// A 200 from /System/ping shows that requests are served over the socket after the
			// handshake.
			assertTrue(response.startsWith("HTTP/1.1 200"), response);
		}
	}

	@Test
	void clientAuthNamingNoValueFails() {
		// Setting the value succeeds; the failure comes only when include builds the TLS support
		// from it.
		cert.awClientAuth().setValue(ctx, "SOMETIMES");
		HttpServerFactory factory = TestHttp.factory();
		HttpServerException e = assertThrows(HttpServerException.class, () -> factory.include(cert));
		// The key names the support, the alias and the kind of failure, so the alias web shows
		// which certificate broke.
		assertEquals(new MultiPartName("HttpSslCertSupport", "web", "buildFailure"), e.toKey());
		assertInstanceOf(IllegalArgumentException.class, e.getCause());
		// A failed include leaves the factory without HTTPS.
		assertFalse(factory.isHttps());
	}

	@Test
	void certAndKeySurviveTheEntityAndTypeConversion() {
		Entity entity = (Entity)HttpsCertEntityType.type.convert(ctx, HttpsCertBase.type, cert);
		HttpsCertBase copy = HttpsCertBase.type.convert(ctx, HttpsCertEntityType.type, entity);
		assertEquals("web", copy.getAlias());
		// Certificates are compared with equals and keys by their encoded bytes, so the copy must
		// match byte for byte.
		assertEquals(ssc.cert(), copy.getCert().toCertificate());
		assertArrayEquals(ssc.key().getEncoded(), copy.getPrivateKey().toPrivateKey().getEncoded());
	}
}
