/*
 * Builds Netty-backed HTTP client responses. Before each request is handed, with its URL, timeout
 * settings and chunk size, to a new NettyHttpClientResponse, its framing headers are made to match
 * its payload. Timeout and certificate settings come from the request's connection generators.
 * Package-private helpers apply those settings to a Netty Bootstrap, pipeline or SSL context
 * builder. The responseTimeout field is shared by every request made through one factory instance.
 */
package com.alvefen.support.http.client.netty;

import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.support.http.client.HttpClientException;
import com.alvefen.support.http.client.HttpClientPayloadProvider;
import com.alvefen.support.http.client.HttpClientRequest;
import com.alvefen.support.http.client.HttpClientResponseFactory;
import com.alvefen.support.http.client.support.ClientTimeoutSupport;
import com.alvefen.support.http.client.support.HttpsCertificateSupport;
import com.alvefen.support.http.header.HttpHeaderKey;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;

public class NettyHttpClientResponseFactory
		implements HttpClientResponseFactory<NettyHttpClientResponse> {

	/**
	 * Stays null until it is set explicitly or filled from the first request that carries a read
	 * timeout, and defaultTimeout leaves it unchanged after that.
	 */
	private Duration responseTimeout;
	/**
	 * When true, a request without a payload provider has its response closed right after
	 * creation; when false, the response is returned unclosed.
	 */
	private final boolean autoSubmit;
	/**
	 * Read only when the request has no payload provider; a non-null value switches the request to
	 * chunked transfer.
	 */
	private Integer chunkSize;

	public NettyHttpClientResponseFactory() {
		this(true);
	}

	public NettyHttpClientResponseFactory(boolean autoSubmit) {
		this.autoSubmit = autoSubmit;
	}

	public NettyHttpClientResponseFactory chunkSize(int chunkSize) {
		this.chunkSize = chunkSize;

		return this;
	}

	public NettyHttpClientResponseFactory responseTimeout(Duration timeout) {
		this.responseTimeout = timeout;

		return this;
	}

	/**
	 * Only fills an unset timeout, so an explicit responseTimeout call always takes priority over
	 * a request's read timeout.
	 */
	void defaultTimeout(Duration timeout) {
		if (this.responseTimeout == null) {
			this.responseTimeout = timeout;
		}
	}

	/**
	 * Leaves the builder's trust settings untouched unless the request supplies HTTPS certificate
	 * support with a non-null trust manager array.
	 */
	void setupSsl(HttpClientRequest req, SslContextBuilder builder) {
		HttpsCertificateSupport support =
				req.tryGetConnectionGenerator(HttpsCertificateSupport.class);
		if (support != null) {
			TrustManager[] trustManagers = support.trustManagers();
			if (trustManagers != null) {
				builder.trustManager(new NettyTrustManagerFactory(trustManagers));
			}
		}
	}

	void setupTimeout(ClientTimeoutSupport timeout) {
		Duration readTimeout = timeout.readTimeout();
		if (readTimeout != null) {
			defaultTimeout(readTimeout);
		}
	}

	void setupTimeout(ChannelPipeline pipeline, ClientTimeoutSupport timeout) {
		Duration readTimeout = timeout.readTimeout();
		if (readTimeout != null) {
			// Netty's handler is given milliseconds, so a timeout under one second is kept.
			pipeline.addLast("readTimeout", new ReadTimeoutHandler(readTimeout.toMillis(), TimeUnit.MILLISECONDS));
		}

		Duration writeTimeout = timeout.writeTimeout();
		if (writeTimeout != null) {
			pipeline.addLast("writeTimeout",
					new WriteTimeoutHandler(writeTimeout.toMillis(), TimeUnit.MILLISECONDS));
		}
	}

	void setupTimeout(Bootstrap bootstrap, ClientTimeoutSupport timeout) {
		Duration connTimeout = timeout.connectionTimeout();
		if (connTimeout != null) {
			// The cast to int matches Netty's Integer-typed connect timeout option.
			bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, (int) connTimeout.toMillis());
		}
	}


	@Override
	public NettyHttpClientResponse submitRequest(ActorContext ctx, HttpClientRequest req)
			throws HttpClientException {
		try {
			ClientTimeoutSupport timeout = req.tryGetConnectionGenerator(ClientTimeoutSupport.class);
			if (timeout != null) {
				setupTimeout(timeout);
			}

			HttpClientPayloadProvider payloadProvider = req.tryGetPayloadProvider();
			Long fixedPayloadSize = null;
			Integer chunkSize;

			// The provider's chunk size is used even when it is null, so a provider without
			// chunking overrides the factory's chunkSize for this request.
			if (payloadProvider != null) {
				chunkSize = payloadProvider.chunkSize();
				fixedPayloadSize = payloadProvider.fixedSize();
			} else {
				chunkSize = this.chunkSize;
			}

			// Chunked transfer and a fixed Content-Length are mutually exclusive
			if (chunkSize != null) {
				req.headers().setHeader(HttpHeaderKey.transferEncoding, "chunked");
				req.headers().removeHeader("Content-Length");
			} else if (fixedPayloadSize != null) {
				String te = req.headers().tryGetHeader(HttpHeaderKey.transferEncoding);
				if ("chunked".equalsIgnoreCase(te)) {
					req.headers().removeHeader(HttpHeaderKey.transferEncoding.valueKey());
				}

				req.headers().setHeader(HttpHeaderKey.contentLength, fixedPayloadSize);
			}

			NettyHttpClientResponse resp = new NettyHttpClientResponse(ctx, this, req, req.toUrl(),
					timeout, chunkSize);
			if (payloadProvider != null) {
				// The writer is closed by try-with-resources before the response itself is closed.
				try (ByteWriter out = resp.openOutputStream()) {
					payloadProvider.write(out);
				}
				resp.close();
			} else if (this.autoSubmit) {
				resp.close();
			}
			return resp;
		} catch (IOException e) {
			// The error id gains a connectionFailed suffix, and a null exception message is
			// replaced by the text IOException.
			throw new HttpClientException(req.id().append("connectionFailed"),
					CommonUtil.firstNonNull(e.getMessage(), "IOException"), e);
		}
	}
}
