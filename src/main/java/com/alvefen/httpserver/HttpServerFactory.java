/*
 * A mutable, chainable builder collects server settings: port, SSL context, timeouts, thread
 * counts, URI service bindings, the not-found service, the actor context factory and the message
 * handler. newServer hands the factory itself to HttpServer, which calls back clientGroup,
 * acceptorGroup, msgHandler and the other getters once, then calls setupPipeline and
 * requestHandler for each accepted connection. Because those two read fields at connection time,
 * changing SSL or timeouts after newServer affects later connections, while the server's https
 * flag stays as first captured.
 */
package com.alvefen.httpserver;

import com.alvefen.core.crypto.cert.SaX509KeyManager;
import com.alvefen.core.lang.Level;
import com.alvefen.core.log.Logger;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.ActorContextFactory;
import com.alvefen.core.system.SaSystem;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.type.TypeCatalog;
import com.alvefen.httpserver.HttpServerMessage.HttpServerMessageHandler;
import com.alvefen.httpserver.path.UriPathMap;
import com.alvefen.httpserver.path.UriPathMap.UriPathMapBuilder;
import com.alvefen.httpserver.service.HttpServiceType;
import com.alvefen.httpserver.services.system.ResourceNotFoundService;
import com.alvefen.httpserver.spi.HttpServiceSpiChannelHandler;
import com.alvefen.httpserver.support.HttpServerBuilder;
import com.alvefen.support.http.HttpMethod;

import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SelfSignedCertificate;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.security.cert.CertificateException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.index.qual.Positive;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class HttpServerFactory {
	/**
	 * Names under which handlers are added to each pipeline, so other handlers can find or replace
	 * them by name.
	 */
	public static final @NonNull String sslHandler = "ssl";
	public static final @NonNull String readTimeoutHandler = "readTimeout";
	public static final @NonNull String writeTimeoutHandler = "writeTimeout";
	public static final @NonNull String httpHandler = "httpCodec";

	private @Nullable Duration readTimeout;
	private @Nullable Duration writeTimeout;
	private @Positive int port = 9080;
	/**
	 * Zero means no separate acceptor group; the client group then also accepts connections.
	 */
	private @NonNegative int ioAcceptors = 0;
	/**
	 * Thread count for the group that serves connection I/O.
	 */
	private @Positive int ioClients = 20;
	private @Nullable SslContext sslContext;
	/**
	 * Collects the URI-to-service bindings; serviceMap exposes only a read-only view of it.
	 */
	private final UriPathMapBuilder<@NonNull HttpServiceType<?>> serviceMap =
			new UriPathMapBuilder<>();
	private @NonNull HttpServiceType<?> resourceNotFoundHandler =
			ResourceNotFoundService.type;
	/**
	 * Default creates each service actor context from the global system, passing the lambda's
	 * argument through.
	 */
	private @NonNull ActorContextFactory serviceActorContextFactory =
			n -> SaSystem.system().newActorContext(n);
	private final @NonNull Logger logger;
	private @Nullable HttpServerMessageHandler msgHandler = null;

	public HttpServerFactory(@Positive int port) {
		this.port = port;
		logger = Logger.valueOf(getClass());
	}

	/**
	 * Lets a reusable builder apply its settings to this factory and keeps the chain going.
	 */
	public @NonNull HttpServerFactory include(
			@NonNull HttpServerBuilder builder) {
		builder.build(this);
		return this;
	}

	public @NonNull HttpServerFactory setReadTimeout(
			@NonNull Duration duration) {
		this.readTimeout = duration;
		return this;
	}

	public @NonNull HttpServerFactory setWriteTimeout(
			@NonNull Duration duration) {
		this.writeTimeout = duration;
		return this;
	}

	/**
	 * HTTPS is on exactly when an SSL context has been set; no method clears it once set.
	 */
	public boolean isHttps() {
		return sslContext != null;
	}

	public @Positive int port() {
		return port;
	}

	public @NonNull HttpServerFactory setPort(
			@Positive int port) {
		this.port = port;
		return this;
	}

	/**
	 * Makes a fresh self-signed certificate on each call, under key alias "self", with no trust
	 * manager and no client authentication.
	 */
	public @NonNull HttpServerFactory useSelfSignedCert()
	throws CertificateException, SSLException {
		final var ssc = new SelfSignedCertificate();
		return
			useSsl(new SaX509KeyManager("self", ssc.cert(), ssc.key()),
					null, null);
	}

	/**
	 * The Boolean here must be non-null, so client authentication becomes either required or
	 * optional, never off.
	 */
	public @NonNull HttpServerFactory useSelfSignedCert(
			@Nullable TrustManager trustManager, @NonNull Boolean authRequired)
	throws CertificateException, SSLException {
		final var ssc = new SelfSignedCertificate();
		return
			useSsl(new SaX509KeyManager("self", ssc.cert(), ssc.key()),
					trustManager, authRequired);
	}

	public @NonNull HttpServerFactory useSsl(
			@NonNull X509KeyManager keyManager,
			@Nullable TrustManager trustManager,
			@Nullable Boolean authRequired)
	throws SSLException {
		final var builder = SslContextBuilder.forServer(keyManager);
		if (trustManager != null)
			builder.trustManager(trustManager);
		// Null turns client authentication off; true requires a client certificate and false only
		// requests one.
		if (authRequired != null)
			builder.clientAuth(
					authRequired ? ClientAuth.REQUIRE : ClientAuth.OPTIONAL);
		else
			builder.clientAuth(ClientAuth.NONE);
		return useSsl(builder.build());
	}

	public @NonNull HttpServerFactory useSsl(@NonNull SslContext sslContext) {
		this.sslContext = sslContext;
		return this;
	}

	public @NonNull HttpServerFactory setIoAcceptors(
			@NonNegative int ioAcceptors) {
		this.ioAcceptors = ioAcceptors;
		return this;
	}

	public @NonNull HttpServerFactory setIoClients(@Positive int ioClients) {
		this.ioClients = ioClients;
		return this;
	}

	/**
	 * Takes only the catalog's HttpServiceType entries and registers every URI binding of each,
	 * where a binding's key is the URI and its value the methods.
	 */
	public @NonNull HttpServerFactory register(@NonNull TypeCatalog catalog) {
		catalog.stream()
			.filter(HttpServiceType.class::isInstance)
			.map(v -> (HttpServiceType<?>)v)
			.forEach(
				(@NonNull HttpServiceType<?> type) -> {
					for (final var binding : type.bindings())
						register(type, binding.getKey(), binding.getValue());
				});
		return this;
	}

	public @NonNull HttpServerFactory register(
			@NonNull HttpServiceType<?> service) {
		for (final var binding : service.bindings())
			register(service, binding.getKey(), binding.getValue());
		return this;
	}

	/**
	 * If the map throws any RuntimeException, the service is logged at INFO and the same exception
	 * is rethrown, so the chain stops there.
	 */
	public @NonNull HttpServerFactory register(
			@NonNull HttpServiceType<?> service, @NonNull String uri,
			@NonNull HttpMethod @NonNull ... methods) {
		try {
			serviceMap.register(service, uri, methods);
			return this;
		} catch (final RuntimeException e) {
			logger.log(Level.INFO, "Failed to insert $[#1]", service);
			throw e;
		}
	}

	public @NonNull HttpServerFactory setActorContextFactory(
			@NonNull ActorContextFactory serviceActorContextFactory) {
		this.serviceActorContextFactory = serviceActorContextFactory;
		return this;
	}

	public @NonNull HttpServerFactory setResourceNotFoundHandler(
			@NonNull HttpServiceType<?> service) {
		resourceNotFoundHandler = service;
		return this;
	}

	public @NonNull HttpServiceType<?> resourceNotFoundHandler() {
		return resourceNotFoundHandler;
	}

	public @NonNull
	UriPathMap<@NonNull HttpServiceType<?>> serviceMap() {
		return serviceMap.readOnly();
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
			.printKeyValueLine("port", port)
			.printKeyValueLine("ssl", sslContext != null)
			.done().toString();
	}

	/**
	 * Makes a new group on each call; HttpServer calls it once and shuts the group down in close
	 * or when binding fails.
	 */
	@NonNull NioEventLoopGroup clientGroup() {
		return new NioEventLoopGroup(ioClients);
	}

	/**
	 * Returns null for zero acceptors, so the server binds with the client group alone.
	 */
	@Nullable NioEventLoopGroup acceptorGroup() {
		if (ioAcceptors > 0)
			return new NioEventLoopGroup(ioAcceptors);
		return null;
	}

	@Nullable HttpServerMessageHandler msgHandler() {
		return msgHandler;
	}

	public @NonNull HttpServerFactory setMsgHandler(
			@Nullable HttpServerMessageHandler msgHandler) {
		this.msgHandler = msgHandler;
		return this;
	}

	/**
	 * SSL comes first so that every later inbound handler sees plaintext; timeouts go in as
	 * milliseconds, e.g. Duration.ofSeconds(30) gives 30000; the HTTP codec goes last here, ahead
	 * of the service handler that HttpServer adds after it.
	 */
	void setupPipeline(@NonNull SocketChannel ch,
			@NonNull ChannelPipeline pipeline) {
		@Nullable SslContext sslCtx = sslContext;
		if (sslCtx != null)
			pipeline.addLast(sslHandler, sslCtx.newHandler(ch.alloc()));
		@Nullable Duration readTimeout = this.readTimeout;
		if (readTimeout != null)
			pipeline.addLast(readTimeoutHandler,
					new ReadTimeoutHandler(readTimeout.toMillis(),TimeUnit.MILLISECONDS));
		@Nullable Duration writeTimeout = this.writeTimeout;
		if (writeTimeout != null)
			pipeline.addLast(writeTimeoutHandler,
					new WriteTimeoutHandler(writeTimeout.toMillis(),TimeUnit.MILLISECONDS));
		pipeline.addLast(httpHandler, new HttpServerCodec());
	}

	/**
	 * Called once per accepted connection, so each connection gets its own handler bound to this
	 * factory and the server.
	 */
	@NonNull SimpleChannelInboundHandler<HttpObject> requestHandler(
			@NonNull HttpServer server) {
		return
			new HttpServiceSpiChannelHandler(this, server,
					serviceActorContextFactory);
	}

	/**
	 * Blocks until the port is bound; the InterruptedException comes from waiting on the bind.
	 */
	public @NonNull HttpServer newServer(@NonNull ActorContext ctx)
	throws InterruptedException {
		return new HttpServer(ctx, this);
	}
}
