/*
 * Starts a Netty HTTP or HTTPS server when constructed and wraps the bound server channel for
 * querying, waiting and shutdown. Each setting comes from the HttpServerFactory passed in: the
 * event loop groups, the port, the SSL state, the not-found service and the message handler. For
 * every accepted connection the factory first builds the protocol handlers, then adds its request
 * handler, which is given this server. Messages reaching handleMessage go to the handler the
 * factory held at construction.
 */
package com.alvefen.httpserver;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.httpserver.HttpServerMessage.HttpServerMessageHandler;
import com.alvefen.httpserver.service.HttpServiceType;
import com.alvefen.support.http.HttpProtocol;
import com.alvefen.support.http.HttpProtocol.StandardHttpProtocol;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.Closeable;
import java.net.InetSocketAddress;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

public final class HttpServer
		implements Closeable, HttpServerMessageHandler {
	/**
	 * The bound listening channel; once it closes, join returns and isOpen reports false.
	 */
	private final @NonNull Channel ch;
	private final @NonNull EventLoopGroup clientGroup;
	/**
	 * Null when the factory asks for no acceptor threads, in which case clientGroup both accepts
	 * and serves connections.
	 */
	private final @Nullable EventLoopGroup acceptorGroup;
	private final @NonNull String localAddress;
	private final @NonNull ActorContext ctx;
	private final boolean https;
	private final @NonNull HttpProtocol protocol;
	private final int port;
	/**
	 * Captured once from the factory, so calling setMsgHandler on the factory later does not
	 * change it.
	 */
	private @Nullable HttpServerMessageHandler msgHandler;
	final @NonNull HttpServiceType<?> resourceNotFoundHandler;

	HttpServer(@NonNull ActorContext ctx, @NonNull HttpServerFactory factory)
	throws InterruptedException {
		this.ctx = ctx;
		this.msgHandler = factory.msgHandler();
		this.clientGroup = factory.clientGroup();
		this.acceptorGroup = factory.acceptorGroup();
		this.https = factory.isHttps();
		this.port = factory.port();
		this.protocol = https
				? StandardHttpProtocol.https : StandardHttpProtocol.http;
		this.resourceNotFoundHandler = factory.resourceNotFoundHandler();

		final var b = new ServerBootstrap();
		Channel ch;

		// With one group Netty uses it for both accepting and child I/O; with two, the acceptor
		// group only accepts.
		if (acceptorGroup == null)
			b.group(clientGroup);
		else
			b.group(acceptorGroup, clientGroup);

		b
			.channel(NioServerSocketChannel.class)
			.childHandler(
				new ChannelInitializer<SocketChannel>() {
					@Override
					public void initChannel(@NonNull SocketChannel ch) {
						final var pipeline = ch.pipeline();
						factory.setupPipeline(ch, pipeline);
						pipeline.addLast("serviceSpi",
								factory.requestHandler(HttpServer.this));
					}
				});

		// Blocks until the bind finishes and throws if it fails, after shutting down the groups
		// that no server will close; port 0 would give an ephemeral port, which is why the address
		// below is read back from the channel.
		try {
			ch = b.bind(port).sync().channel();
		} catch (Throwable e) {
			clientGroup.shutdownGracefully();
			if (acceptorGroup != null)
				acceptorGroup.shutdownGracefully();
			throw e;
		}
		// A NIO server socket channel reports an InetSocketAddress, which gives the host and the
		// actual port.
		final var addr = (@NonNull InetSocketAddress)ch.localAddress();
		this.ch = ch;

		localAddress = (factory.isHttps() ? "https" : "http")
				+ "://" + addr.getHostString()
				+ ":" + addr.getPort();
	}

	public @NonNull String getLocalAddress() {
		return localAddress;
	}

	public boolean isHttps() {
		return https;
	}

	public boolean isOpen() {
		return ch.isOpen();
	}

	/**
	 * Blocks until the server channel closes and ignores thread interrupts while waiting.
	 */
	public void join() {
		ch.closeFuture().syncUninterruptibly();
	}

	@Override
	public void close() {
		ch.close();
		clientGroup.shutdownGracefully();
		if (acceptorGroup != null)
			acceptorGroup.shutdownGracefully();
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return TextPrinter.forClass(getClass())
			.printValueLine(localAddress)
			.done().toString();
	}

	/**
	 * Closes only the listening channel, leaving the event loop groups running until close is
	 * called.
	 */
	public void stopServer() {
		if (ch != null)
			ch.close();
	}

	@Override
	public boolean handleMessage(@NonNull HttpServerMessage msg) {
		if (msgHandler != null)
			return msgHandler.handleMessage(msg);
		else
			return false;
	}
}
