/*
 * Holds a TLS server certificate, its RSA private key and an alias, and as an HttpServerBuilder
 * builds an SslContext from them and installs it on the factory. init stores the three values and
 * must run before build, because toX509KeyManager reads them back.
 */
package com.alvefen.httpserver.support;

import com.alvefen.core.crypto.cert.SaX509Certificate;
import com.alvefen.core.crypto.cert.SaX509KeyManager;
import com.alvefen.core.crypto.key.SaRsaPrivateKey;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.httpserver.HttpServerFactory;

import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;

import org.checkerframework.checker.nullness.qual.NonNull;

public class HttpsCert extends HttpsCertBase implements HttpServerBuilder {
	
	public HttpsCert(@NonNull ActorContext ctx) {
		super(ctx);
	}
	
	public @NonNull HttpsCert init(@NonNull String alias, @NonNull SaX509Certificate cert, @NonNull SaRsaPrivateKey certKey) {
		awAlias().setValue(ctx, alias);
		awCert().setValue(ctx, cert);
		awPrivateKey().setValue(ctx, certKey);
		return this;
	}

	
	public @NonNull SaX509KeyManager toX509KeyManager() {
		return new SaX509KeyManager(getAlias(), getCert().toCertificate(), getPrivateKey());
	}
		
	@Override
	public @NonNull String getJceProvider() {
		// Falls back to "JDK" when no provider is set; the value must match an SslProvider
		// constant name, or valueOf in build fails.
		return CommonUtil.firstNonNull(awJceProvider().tryGetValue(ctx), "JDK");
	}

	@Override
	public void build(@NonNull HttpServerFactory factory) {
		try {
			// The client-auth string must name a ClientAuth constant; an unknown name throws, and
			// that exception is wrapped below.
			ClientAuth clientAuth = ClientAuth.valueOf(getClientAuth());
			SslContextBuilder builder = SslContextBuilder.forServer(toX509KeyManager());
			builder.sslProvider(SslProvider.valueOf(getJceProvider()));
			builder.clientAuth(clientAuth);
			SslContext sslContext = builder.build();
			factory.useSsl(sslContext);
		} catch (Exception e) {
			// Every failure is rethrown as HttpServerException keyed by the alias, with the
			// original exception kept as the cause.
			throw new HttpServerException(new MultiPartName("HttpSslCertSupport",getAlias(),"buildFailure"),
					"Failed to build ssl support due to $[cause (debugString)]",e);
		}
	}
}
