/*
 * Wraps a stored entity holding a certificate chain, private key, alias and TLS options, and
 * applies them to an HTTP server. The entity type registers two conversions, one to an
 * HttpServerBuilder and one to an X509 key manager, and each first wraps the raw entity. At server
 * setup, build reads the attributes, assembles a Netty SslContext and hands it to the factory. Any
 * failure is rethrown as a runtime exception named after the alias.
 */
package com.alvefen.httpserver.support;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.crypto.CryptoTypes;
import com.alvefen.core.crypto.X509KeyManagerImpl;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.entity.EntityWrapperType;
import com.alvefen.core.entity.facets.InitialValue;
import com.alvefen.core.entity.facets.NotNull;
import com.alvefen.core.io.InsecureSslSocketFactory;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.lang.SaExceptionBuilder;
import com.alvefen.core.print.text.FormattedText;
import com.alvefen.core.serialization.ssd.SsdSimpleAttribute;
import com.alvefen.core.serialization.ssd.SsdSimpleEntity;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.Types;
import com.alvefen.core.util.Debuggable;
import com.alvefen.core.util.Level;
import com.alvefen.core.util.StringHelper;
import com.alvefen.httpserver.HttpServerCatalog;
import com.alvefen.httpserver.HttpServerFactory;

import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * Configures the http server to use ssl, built from a certificate chain and
 * private key stored in the entity.
 */
public class HttpsSslCertSupport extends EntityWrapper implements HttpServerBuilder, Debuggable {
    /**
     * Both conversions create a fresh wrapper on each call, so nothing is cached between
     * conversions.
     */
    public static final @NonNull EntityType entityType = 
    	HttpServerCatalog.model.builder()
    	.addEntity(HttpsSslCertSupport.class)
    	.declaration(HttpsSslCertSupport.class, "entityType")
    	.include(SsdSimpleEntity.support())
    	.convertsTo((ctx,key,value)->new HttpsSslCertSupport(ctx,value), HttpServerBuilder.type)
    	.convertsTo((ctx,key,value)->
    		new HttpsSslCertSupport(ctx,value).toX509KeyManager(), 
    		X509KeyManagerImpl.type,
    		CryptoTypes.x509KeyManager)
    	.typeBeingBuilt();
    
    public static final AttributeType<String> alias =
    	entityType.builder().addAttribute("alias", Types.string, HttpServerCatalog.v2_0_20)
    	.include(NotNull.support())
    	.include(SsdSimpleAttribute.support())
    	.register();
    
    /**
     * The stored string must match a Netty ClientAuth constant name, such as the initial NONE, or
     * valueOf throws inside build.
     */
    public static final AttributeType<String> clientAuth =
    	entityType.builder().addAttribute("clientAuth", Types.string, HttpServerCatalog.v2_0_20)
    	.include(InitialValue.support("NONE"))
    	.include(NotNull.support())
    	.include(SsdSimpleAttribute.support())
    	.register();
    
    /**
     * This must likewise be a Netty SslProvider constant name; the initial JDK selects the JDK's
     * own implementation.
     */
    public static final AttributeType<String> sslProvider =
        entityType.builder().addAttribute("sslProvider", Types.string, HttpServerCatalog.v2_0_20)
        .include(InitialValue.support("JDK"))
        .include(NotNull.support())
        .include(SsdSimpleAttribute.support())
        .register();
    
    public static final AttributeType<X509Certificate @NonNull []> cert =
    	entityType.builder().addAttribute("cert", CryptoTypes.x509CertificateChain, HttpServerCatalog.v2_0_20)
    	.include(NotNull.support())
    	.include(SsdSimpleAttribute.support())
    	.register();
    
    /**
     * Defaults to false. When true, build adds the trust manager from
     * InsecureSslSocketFactory.getDefault to the SSL context.
     */
    public static final AttributeType<Boolean> trustAllClientCerts =
    	entityType.builder().addAttribute("trustAllClientCerts", Types.bool, HttpServerCatalog.v2_0_20)
    	.include(InitialValue.support(Boolean.FALSE))
    	.include(NotNull.support())
    	.include(SsdSimpleAttribute.support())
    	.register();
    
    public static final AttributeType<PrivateKey> privateKey =
    	entityType.builder().addAttribute("privateKey", CryptoTypes.privateKey, HttpServerCatalog.v2_0_20)
    	.include(NotNull.support())
    	.include(SsdSimpleAttribute.support())
    	.register();
    
    /**
     * Besides entityType's conversion, this wrapper type is itself registered as convertible to
     * HttpServerBuilder, with instances made through the constructor reference.
     */
    @ClassType
	public static final @NonNull EntityWrapperType<@NonNull HttpsSslCertSupport>
	type = EntityWrapperType.builder(HttpsSslCertSupport.class, entityType.builder().register(), HttpsSslCertSupport::new, HttpServerBuilder.type)
    		.register();

	
	
	protected HttpsSslCertSupport(@NonNull ActorContext ctx, @NonNull Entity entity) {
		super(ctx, entity);
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return new StringHelper(getClass())
				.append(alias())
				.toString();
	}
	
	public @NonNull X509Certificate @NonNull [] certificateChain() {
		return getAttribute(cert).getValidValue(ctx);
	}
	
	public @NonNull String alias() {
		return getAttribute(alias).getValidValue(ctx);
	}
	
	public @NonNull String clientAuth() {
		return getAttribute(clientAuth).getValidValue(ctx);
	}
	
	public @NonNull Boolean trustAllClientCerts() {
		return getAttribute(trustAllClientCerts).getValidValue(ctx);
	}
	
	public @NonNull String sslProvider() {
		return getAttribute(sslProvider).getValidValue(ctx);
	}
	
	/**
	 * Private; within this class it is read only by toX509KeyManager.
	 */
	private @NonNull PrivateKey privateKey() {
		return getAttribute(privateKey).getValidValue(ctx);
	}
	
	public @NonNull X509KeyManagerImpl toX509KeyManager() {
		// Each call rereads all three attributes and builds a new manager; both build and the X509
		// conversion go through here.
		return new X509KeyManagerImpl(alias(), certificateChain(), privateKey());
	}
	
	@Override
	public void debug(@NonNull ActorContext ctx, FormattedText.@NonNull FormattedTextWriter out, @NonNull Level level) {
		// Debug output is the wrapped entity's own, so it shows the stored attributes rather than
		// derived objects such as the key manager.
		entity.debug(ctx, out, level);
	}

	@Override
	public void build(@NonNull HttpServerFactory factory) {
		try {
			// This is converted first, so an unknown name fails before any context is assembled,
			// and the exception lands in the catch below.
			@NonNull ClientAuth clientAuth = ClientAuth.valueOf(clientAuth());
			@NonNull Boolean unsafeTrust = trustAllClientCerts();
	    	@NonNull SslContextBuilder builder = 
	        	SslContextBuilder.forServer(toX509KeyManager());
			builder.sslProvider(SslProvider.valueOf(sslProvider()));
	        builder.clientAuth(clientAuth);
	        if (unsafeTrust) {
	        	builder.trustManager(InsecureSslSocketFactory.getDefault());
	        }
	        
	        @NonNull SslContext sslContext = builder.build();
			factory.useSsl(sslContext);
		} catch (Exception e) {
			// Every failure in the try block becomes a runtime exception whose name includes the
			// alias, with the original exception attached as its cause. That covers an unknown
			// enum name, a bad key or chain, and an error from Netty's build.
			throw new SaExceptionBuilder(new MultiPartName("HttpSslCertSupport",alias(), "buildFailure"),
					"Failed to build ssl support due to $[cause (debugString)]", 
					e)
			.toRuntimeException();
		}
	}



}
