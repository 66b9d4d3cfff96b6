/*
 * Creates NettyHttpClientResponse objects for submitted requests and supplies the TLS and timeout
 * setup that the response constructor calls back into. submitRequest chooses chunked or
 * fixed-length framing from the payload provider or the factory's chunkSize, opens the connection,
 * streams any payload, and closes the response to wait for the full reply. Without a payload,
 * autoSubmit decides whether submit also waits for completion or leaves the response open for the
 * caller to stream into.
 */
package com.alvefen.support.io.http.client.netty;

import com.alvefen.annotation.Chain;
import com.alvefen.core.data.ByteWriterOutputStream;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.support.io.http.client.HttpClientException;
import com.alvefen.support.io.http.client.HttpClientPayloadProvider;
import com.alvefen.support.io.http.client.HttpClientRequest;
import com.alvefen.support.io.http.client.HttpClientResponseFactory;
import com.alvefen.support.io.http.client.support.ClientTimeoutSupport;
import com.alvefen.support.io.http.client.support.HttpsCertificateSupport;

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

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NettyHttpClientResponseFactory implements HttpClientResponseFactory<NettyHttpClientResponse> {
	/**
	 * Set by responseTimeout, or by defaultTimeout while still null.
	 */
	private @Nullable Duration responseTimeout;
	/**
	 * When true, a request with no payload provider is closed right after its head is sent, so
	 * submit returns only after the whole reply; false leaves it open for streaming. The
	 * no-argument constructor uses true.
	 */
	private final boolean autoSubmit;
	/**
	 * Used only when the request has no payload provider; a non-null value forces chunked transfer
	 * encoding.
	 */
	private @Nullable Integer chunkSize;
	
	public NettyHttpClientResponseFactory() {
		this(true);
	}

	public NettyHttpClientResponseFactory(boolean autoSubmit) {
		this.autoSubmit = autoSubmit;
	}
	
	@Chain
	public @NonNull NettyHttpClientResponseFactory chunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
		return this;
	}
	
	@Chain
	public @NonNull NettyHttpClientResponseFactory responseTimeout(@Nullable Duration timeout) {
		this.responseTimeout = timeout;
		return this;
	}
	
	/**
	 * An explicitly set responseTimeout is kept; only a null one is filled.
	 */
	void defaultTimeout(@Nullable Duration timeout) {
		if(responseTimeout == null)
			responseTimeout = timeout;
	}
	
	/**
	 * Only trust managers are applied; without HttpsCertificateSupport, or with null trust
	 * managers, the builder keeps its default trust.
	 */
	void setupSsl(@NonNull HttpClientRequest request,@NonNull SslContextBuilder builder) {
		@Nullable HttpsCertificateSupport certSupport = request.tryGetConnectionGenerator(HttpsCertificateSupport.type);
		if(certSupport != null) {
			@NonNull TrustManager @Nullable [] trustManagers = certSupport.trustManagers();
			if(trustManagers != null) {
				builder.trustManager(new NettyTrustManagerFactory(trustManagers));
			}
		}
	}
	
	void setupTimeout(@NonNull ClientTimeoutSupport timeout) throws HttpClientException {
		@Nullable Duration readTimeout = timeout.readTimeout();
		if(readTimeout != null)
			this.defaultTimeout(readTimeout);
	}
	
	void setupTimeout(@NonNull ChannelPipeline pipeline,@NonNull ClientTimeoutSupport timeout) throws HttpClientException {
		@Nullable Duration readTimeout = timeout.readTimeout();
		// These handlers are given milliseconds, so a timeout under a second is kept.
		if(readTimeout != null)
			pipeline.addLast("readTimeout",new ReadTimeoutHandler(readTimeout.toMillis(),TimeUnit.MILLISECONDS));
		
		@Nullable Duration writeTimeout = timeout.writeTimeout();
		if(writeTimeout != null)
			pipeline.addLast("writeTimeout",new WriteTimeoutHandler(writeTimeout.toMillis(),TimeUnit.MILLISECONDS));
	}
	
	void setupTimeout(@NonNull Bootstrap bootstrap,@NonNull ClientTimeoutSupport timeout) throws HttpClientException {
		@Nullable Duration connTimeout = timeout.connectionTimeout();
		if(connTimeout != null)
			bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, (int)connTimeout.toMillis());
	}
	
	@Override
	public @NonNull NettyHttpClientResponse submitRequest(@NonNull HttpClientRequest req) throws HttpClientException {
		try {
			@Nullable ClientTimeoutSupport timeout = req.tryGetConnectionGenerator(ClientTimeoutSupport.type);
			if(timeout != null)
				setupTimeout(timeout);
			
			@Nullable HttpClientPayloadProvider payloadProvider = req.tryGetPayloadProvider();
			
			@Nullable Integer chunkSize;
			@Nullable Long fixedPayloadSize;
			
			if (payloadProvider != null) {
				chunkSize = payloadProvider.chunkSize();
				fixedPayloadSize = payloadProvider.fixedSize();
			} else {
				chunkSize = this.chunkSize;
				fixedPayloadSize = null;
			}
			
			// chunkSize takes precedence: chunked encoding is forced and any Content-Length
			// removed, since HTTP forbids sending both. Otherwise a fixed size replaces chunked
			// with Content-Length, e.g. 42 gives "Content-Length: 42". With neither, the caller's
			// headers are left alone.
			if(chunkSize != null) {
				req.setRawHeader("Transfer-Encoding", "chunked");
				req.rawHeaders().remove("Content-Length");
			} else if(fixedPayloadSize != null) {
				String te = req.tryGetRawHeader("Transfer-Encoding");
				if("chunked".equalsIgnoreCase(te))
					req.rawHeaders().remove("Transfer-Encoding");
				req.setRawHeader("Content-Length",fixedPayloadSize.toString());
			}
			
			
			// The constructor connects and sends the head before any payload is written.
			@NonNull NettyHttpClientResponse resp = new NettyHttpClientResponse(this, req, req.toUrl(),timeout,chunkSize);
			if(payloadProvider != null) {
				// Closing the stream sends the final empty chunk; only then does resp.close wait
				// for the end of the reply.
				try (ByteWriterOutputStream out = new ByteWriterOutputStream(resp.openOutputStream())) {
					payloadProvider.write(out);
				}
				resp.close();
			} else if(autoSubmit){
				resp.close();
			}
			return resp;
		} catch (IOException ex) {
			@NonNull String message = CommonUtil.firstNonNull(ex.getMessage(),"IOException");
			throw HttpClientException
				.builder(req.id(),"connectionFailed",message,ex)
				.toException();
		}
	}


}
