package com.alvefen.httpserver;

import com.alvefen.core.system.SaSystem;
import com.alvefen.httpserver.service.HttpServiceType;
import com.alvefen.httpserver.services.BaseSystemService;
import com.alvefen.httpserver.spi.HttpServerResponse;
import com.alvefen.httpserver.spi.HttpServiceSpi;
import com.alvefen.httpserver.services.system.SystemServiceCatalog;
import com.alvefen.httpserver.services.test.TestServiceCatalog;

import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Starts servers on a free port and sends requests to them.
 */
public final class TestHttp {
	private static final HttpClient client = HttpClient.newBuilder()
			.version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(5)).build();

	private TestHttp() {
	}

	public static HttpServerFactory factory() {
		return new HttpServerFactory(0).setIoClients(2);
	}

	/**
	 * A server with the system and test catalogs, as HttpServerTool serves them.
	 */
	public static HttpServer start() throws InterruptedException {
		return start(services());
	}

	/**
	 * A factory with the same catalogs, to be set up further before it starts.
	 */
	public static HttpServerFactory services() {
		return factory().register(SystemServiceCatalog.catalog).register(TestServiceCatalog.catalog);
	}

	public static HttpServer start(HttpServerFactory factory) throws InterruptedException {
		return factory.newServer(SaSystem.system().newCommandLineContext());
	}

	public static int port(HttpServer server) {
		String address = server.getLocalAddress();
		return Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
	}

	public static HttpRequest.Builder request(HttpServer server, String path) {
		return HttpRequest.newBuilder(URI.create("http://localhost:" + port(server) + path))
				.timeout(Duration.ofSeconds(20));
	}

	public static HttpClient client() {
		return client;
	}

	public static HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	public static HttpResponse<String> get(HttpServer server, String path) throws IOException, InterruptedException {
		return send(request(server, path));
	}

	/**
	 * Sends the request as written, with each "\n" sent as CRLF, and reads the response until the
	 * server closes, a chunked body ends, or the socket times out.
	 */
	public static String raw(HttpServer server, String request) throws IOException {
		return raw(new Socket("localhost", port(server)), request);
	}

	public static String raw(Socket connected, String request) throws IOException {
		try (Socket socket = connected) {
			socket.setSoTimeout(10000);
			socket.getOutputStream().write(request.replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8));
			return read(socket.getInputStream());
		}
	}

	public static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
			String text = out.toString(StandardCharsets.UTF_8);
			if (text.contains("transfer-encoding: chunked") && text.matches("(?s).*\r\n0\r\n(.+\r\n)*\r\n"))
				break;
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Trusts every certificate; the server side uses it to accept any client certificate.
	 */
	public static final X509TrustManager trustAll = new X509TrustManager() {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	};

	/**
	 * A JDK key manager holding the certificate and key.
	 */
	public static KeyManager keyManager(SelfSignedCertificate ssc) throws GeneralSecurityException, IOException {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("c", ssc.key(), "pw".toCharArray(), new Certificate[] {ssc.cert()});
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(store, "pw".toCharArray());
		return factory.getKeyManagers()[0];
	}

	/**
	 * A TLS connection to the server that trusts any server certificate and offers the client
	 * certificate of the key managers, if any.
	 */
	public static SSLSocket tls(HttpServer server, KeyManager... keyManagers) throws GeneralSecurityException, IOException {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers, new TrustManager[] {trustAll}, null);
		return (SSLSocket)context.getSocketFactory().createSocket("localhost", port(server));
	}

	/**
	 * The answer of a service made by {@link #service}.
	 */
	public interface Answer {
		void write(HttpServerResponse response) throws Exception;
	}

	/**
	 * A service with the system services' handling of headers and errors, answering as given.
	 */
	public static HttpServiceType<Scripted> service(Answer answer) {
		return new HttpServiceType<>(Scripted.class).factory(spi -> new Scripted(spi, answer));
	}

	public static final class Scripted extends BaseSystemService {
		private final Answer answer;

		Scripted(HttpServiceSpi spi, Answer answer) {
			super(spi);
			this.answer = answer;
		}

		@Override
		protected void processRequest(HttpServerResponse response) throws Exception {
			answer.write(response);
		}
	}
}
