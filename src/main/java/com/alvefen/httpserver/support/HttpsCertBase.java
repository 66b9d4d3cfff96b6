/*
 * Wraps a generic entity of the HTTPS certificate entity type in typed accessors for its five
 * attributes: alias, client-auth mode, JCE provider, X.509 certificate and RSA private key. Each
 * attribute follows one pattern. A static descriptor pairs the stored attribute with a conversion,
 * a raw attribute getter and a wrapper getter sit on it, and public readers go through the wrapper
 * using the wrapper's actor context. The certificate and key are stored as bytes and come back as
 * crypto objects only when read through their wrappers.
 */
package com.alvefen.httpserver.support;

import com.alvefen.core.crypto.CryptoCatalog;
import com.alvefen.core.crypto.cert.SaX509Certificate;
import com.alvefen.core.crypto.key.SaRsaPrivateKey;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.entity.Attribute;
import com.alvefen.core.entity.AttributeWrapper;
import com.alvefen.core.entity.AttributeWrapperType;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityWrapper;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.entity.TextEntity;
import com.alvefen.core.text.entity.TextEntityType;
import com.alvefen.core.text.entity.TextNature;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.JavaTypes;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class HttpsCertBase extends EntityWrapper implements TextNature.TextEntityNature {
	
	private static final @NonNull String entityTypeDigest = "84058a79d9551250eb46b90e112fc4665c04943c48f3c1c6fa1099ceadb83668";
	/**
	 * Registers two-way conversion with the entity type. An entity is wrapped through the
	 * two-argument constructor, and a wrapper converts back by handing out its underlying entity.
	 */
	public static final @NonNull JavaType<@NonNull HttpsCertBase> type = JavaType.forClass(HttpsCertBase.class)
			.convertsFrom(HttpsCertEntityType.type,HttpsCertBase::new)
			.convertsTo(HttpsCertEntityType.type, (ctx, value) -> value.toEntity());

	public HttpsCertBase(@NonNull ActorContext ctx) {
		// Starts from a fresh instance of the certificate entity type rather than an existing
		// entity.
		super(ctx, HttpsCertEntityType.type.instantiate());
	}
	
	public HttpsCertBase(@NonNull ActorContext ctx, @NonNull Entity entity) {
		super(ctx,entity);
		// Checked only when assertions are enabled; without them an entity of another type is
		// accepted here without complaint.
		assert HttpsCertEntityType.type.isAssignableFrom(entity.type());
	}

	@Override
	public void reset() {
		super.reset();
	}

	@Override
	public void complete() {
		super.complete();
	}

	public @NonNull Entity toEntity() {
		// Returns the wrapped entity itself, so changes made through this wrapper and through the
		// returned entity affect the same object.
		return entity;
	}

	public @NonNull TextEntity toTextEntity() {
		// Reads the text facet of the wrapped entity under the text entity key, so the text view
		// and these typed accessors share one entity.
		return entity.getOrCreateFacet(TextEntityType.facetKey);
	}

	/**
	 * Links the alias attribute to a plain string conversion; awAlias builds its wrapper from this
	 * descriptor.
	 */
	protected static final @NonNull AttributeWrapperType<@NonNull String,@NonNull String> awtAlias= new AttributeWrapperType<>(HttpsCertEntityType.type.alias,JavaTypes.string);

	protected final @NonNull Attribute<@NonNull String> aAlias() {
		return super.attribute(HttpsCertEntityType.type.alias);
	}

	protected final @NonNull AttributeWrapper<@NonNull String,@NonNull String> awAlias() {
		return super.attributeWrapper(awtAlias);
	}
	
	public @Nullable String tryGetAlias() {
		return awAlias().tryGetValue(ctx);
	}

	public boolean hasAlias() {
		// Presence is tested through tryGetValue, so this does the same work as tryGetAlias and
		// only compares the result with null.
		return awAlias().tryGetValue(ctx) != null;
	}
	
	public @NonNull String getAlias() {
		return awAlias().getValue(ctx);
	}

	/**
	 * The entity type gives clientAuth the initial value "NONE"; only has and get readers are
	 * offered for it here.
	 */
	protected static final @NonNull AttributeWrapperType<@NonNull String,@NonNull String> awtClientAuth= new AttributeWrapperType<>(HttpsCertEntityType.type.clientAuth,JavaTypes.string);

	protected final @NonNull Attribute<@NonNull String> aClientAuth() {
		return super.attribute(HttpsCertEntityType.type.clientAuth);
	}

	protected final @NonNull AttributeWrapper<@NonNull String,@NonNull String> awClientAuth() {
		return super.attributeWrapper(awtClientAuth);
	}
	
	public boolean hasClientAuth() {
		return awClientAuth().tryGetValue(ctx) != null;
	}
	
	public @NonNull String getClientAuth() {
		return awClientAuth().getValue(ctx);
	}

	protected static final @NonNull AttributeWrapperType<@NonNull String,@NonNull String> awtJceProvider= new AttributeWrapperType<>(HttpsCertEntityType.type.jceProvider,JavaTypes.string);

	protected final @NonNull Attribute<@NonNull String> aJceProvider() {
		return super.attribute(HttpsCertEntityType.type.jceProvider);
	}

	protected final @NonNull AttributeWrapper<@NonNull String,@NonNull String> awJceProvider() {
		return super.attributeWrapper(awtJceProvider);
	}
	
	public @Nullable String tryGetJceProvider() {
		return awJceProvider().tryGetValue(ctx);
	}

	public boolean hasJceProvider() {
		return awJceProvider().tryGetValue(ctx) != null;
	}
	
	public @NonNull String getJceProvider() {
		return awJceProvider().getValue(ctx);
	}

	/**
	 * The certificate is stored as raw bytes; reading through awCert applies the
	 * CryptoCatalog.x509 conversion to yield an SaX509Certificate.
	 */
	protected static final @NonNull AttributeWrapperType<@NonNull SaX509Certificate,@NonNull ByteArray> awtCert= new AttributeWrapperType<>(HttpsCertEntityType.type.cert,CryptoCatalog.x509);

	protected final @NonNull Attribute<@NonNull ByteArray> aCert() {
		return super.attribute(HttpsCertEntityType.type.cert);
	}

	protected final @NonNull AttributeWrapper<@NonNull SaX509Certificate,@NonNull ByteArray> awCert() {
		return super.attributeWrapper(awtCert);
	}
	
	public @Nullable SaX509Certificate tryGetCert() {
		return awCert().tryGetValue(ctx);
	}

	public boolean hasCert() {
		// Runs the same byte-to-certificate conversion as tryGetCert just to test presence.
		return awCert().tryGetValue(ctx) != null;
	}
	
	public @NonNull SaX509Certificate getCert() {
		// Declared non-null, unlike tryGetCert; where a certificate may be missing, hasCert or
		// tryGetCert is the null-aware path.
		return awCert().getValue(ctx);
	}

	/**
	 * Same byte storage as the certificate, converted through CryptoCatalog.rsaPrivateKey into an
	 * SaRsaPrivateKey on read.
	 */
	protected static final @NonNull AttributeWrapperType<@NonNull SaRsaPrivateKey,@NonNull ByteArray> awtPrivateKey= new AttributeWrapperType<>(HttpsCertEntityType.type.privateKey,CryptoCatalog.rsaPrivateKey);

	protected final @NonNull Attribute<@NonNull ByteArray> aPrivateKey() {
		return super.attribute(HttpsCertEntityType.type.privateKey);
	}

	protected final @NonNull AttributeWrapper<@NonNull SaRsaPrivateKey,@NonNull ByteArray> awPrivateKey() {
		return super.attributeWrapper(awtPrivateKey);
	}
	
	public @Nullable SaRsaPrivateKey tryGetPrivateKey() {
		return awPrivateKey().tryGetValue(ctx);
	}

	public boolean hasPrivateKey() {
		return awPrivateKey().tryGetValue(ctx) != null;
	}
	
	public @NonNull SaRsaPrivateKey getPrivateKey() {
		return awPrivateKey().getValue(ctx);
	}

}
