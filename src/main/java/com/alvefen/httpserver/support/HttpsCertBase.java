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

import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;

/**
 * Typed wrapper over an entity of HttpsCertEntityType; each attribute gets a raw accessor, a
 * converting wrapper, and tryGet, has and get methods that all read the same stored value.
 */
public class HttpsCertBase extends EntityWrapper implements TextNature.TextEntityNature {
	
	private static final @NonNull @UnknownKeyFor @Initialized String entityTypeDigest = "84058a79d9551250eb46b90e112fc4665c04943c48f3c1c6fa1099ceadb83668";
	/**
	 * Registers two-way conversion with the entity type so converting between the wrapper and the
	 * entity works in both directions without copying.
	 */
	public static final @NonNull @UnknownKeyFor @Initialized JavaType<@UnknownKeyFor @NonNull @Initialized HttpsCertBase> type = JavaType.forClass(HttpsCertBase.class)
			.convertsFrom(HttpsCertEntityType.type,HttpsCertBase::new)
			.convertsTo(HttpsCertEntityType.type, (ctx, value) -> value.toEntity());

	public HttpsCertBase(@NonNull @UnknownKeyFor @Initialized ActorContext ctx) {
		// Starts from a fresh instance, so attributes with an initial value, such as clientAuth,
		// are already set.
		super(ctx, HttpsCertEntityType.type.instantiate());
	}
	
	public HttpsCertBase(@NonNull @UnknownKeyFor @Initialized ActorContext ctx, @NonNull @UnknownKeyFor @Initialized Entity entity) {
		super(ctx,entity);
		// Only checked when assertions are enabled; otherwise an entity of another type is
		// accepted and fails later on attribute lookup.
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

	/**
	 * Returns the wrapped entity itself, so changes made through it are seen by this wrapper.
	 */
	public @NonNull @UnknownKeyFor @Initialized Entity toEntity() {
		return entity;
	}

	public @NonNull @UnknownKeyFor @Initialized TextEntity toTextEntity() {
		// The text facet is created on first call and reused afterwards.
		return entity.getOrCreateFacet(TextEntityType.facetKey);
	}

	protected static final @NonNull @UnknownKeyFor @Initialized AttributeWrapperType<@UnknownKeyFor @NonNull @Initialized String,@UnknownKeyFor @NonNull @Initialized String> awtAlias= new AttributeWrapperType<>(HttpsCertEntityType.type.alias,JavaTypes.string);

	protected final @NonNull @UnknownKeyFor @Initialized Attribute<@UnknownKeyFor @NonNull @Initialized String> aAlias() {
		return super.attribute(HttpsCertEntityType.type.alias);
	}

	protected final @NonNull @UnknownKeyFor @Initialized AttributeWrapper<@UnknownKeyFor @NonNull @Initialized String,@UnknownKeyFor @NonNull @Initialized String> awAlias() {
		return super.attributeWrapper(awtAlias);
	}
	
	public @Nullable @UnknownKeyFor @Initialized String tryGetAlias() {
		return awAlias().tryGetValue(ctx);
	}

	/**
	 * Calls tryGetValue rather than getValue, so a missing value gives false instead of failing.
	 */
	public @UnknownKeyFor @NonNull @Initialized boolean hasAlias() {
		return awAlias().tryGetValue(ctx) != null;
	}
	
	public @NonNull @UnknownKeyFor @Initialized String getAlias() {
		return awAlias().getValue(ctx);
	}

	/**
	 * Unlike the other string attributes this one has no tryGet accessor; because the entity type
	 * gives it an initial value, getClientAuth on a new instance returns "NONE".
	 */
	protected static final @NonNull @UnknownKeyFor @Initialized AttributeWrapperType<@UnknownKeyFor @NonNull @Initialized String,@UnknownKeyFor @NonNull @Initialized String> awtClientAuth= new AttributeWrapperType<>(HttpsCertEntityType.type.clientAuth,JavaTypes.string);

	protected final @NonNull @UnknownKeyFor @Initialized Attribute<@UnknownKeyFor @NonNull @Initialized String> aClientAuth() {
		return super.attribute(HttpsCertEntityType.type.clientAuth);
	}

	protected final @NonNull @UnknownKeyFor @Initialized AttributeWrapper<@UnknownKeyFor @NonNull @Initialized String,@UnknownKeyFor @NonNull @Initialized String> awClientAuth() {
		return super.attributeWrapper(awtClientAuth);
	}
	
	public @UnknownKeyFor @NonNull @Initialized boolean hasClientAuth() {
		return awClientAuth().tryGetValue(ctx) != null;
	}
	
	public @NonNull @UnknownKeyFor @Initialized String getClientAuth() {
		return awClientAuth().getValue(ctx);
	}

	protected static final @NonNull @UnknownKeyFor @Initialized AttributeWrapperType<@UnknownKeyFor @NonNull @Initialized String,@UnknownKeyFor @NonNull @Initialized String> awtJceProvider= new AttributeWrapperType<>(HttpsCertEntityType.type.jceProvider,JavaTypes.string);

	protected final @NonNull @UnknownKeyFor @Initialized Attribute<@UnknownKeyFor @NonNull @Initialized String> aJceProvider() {
		return super.attribute(HttpsCertEntityType.type.jceProvider);
	}

	protected final @NonNull @UnknownKeyFor @Initialized AttributeWrapper<@UnknownKeyFor @NonNull @Initialized String,@UnknownKeyFor @NonNull @Initialized String> awJceProvider() {
		return super.attributeWrapper(awtJceProvider);
	}
	
	public @Nullable @UnknownKeyFor @Initialized String tryGetJceProvider() {
		return awJceProvider().tryGetValue(ctx);
	}

	public @UnknownKeyFor @NonNull @Initialized boolean hasJceProvider() {
		return awJceProvider().tryGetValue(ctx) != null;
	}
	
	public @NonNull @UnknownKeyFor @Initialized String getJceProvider() {
		return awJceProvider().getValue(ctx);
	}

	/**
	 * Stored as raw bytes and converted to a certificate through CryptoCatalog.x509 on each read,
	 * so malformed bytes surface only when getCert or tryGetCert is called.
	 */
	protected static final @NonNull @UnknownKeyFor @Initialized AttributeWrapperType<@UnknownKeyFor @NonNull @Initialized SaX509Certificate,@UnknownKeyFor @NonNull @Initialized ByteArray> awtCert= new AttributeWrapperType<>(HttpsCertEntityType.type.cert,CryptoCatalog.x509);

	protected final @NonNull @UnknownKeyFor @Initialized Attribute<@UnknownKeyFor @NonNull @Initialized ByteArray> aCert() {
		return super.attribute(HttpsCertEntityType.type.cert);
	}

	protected final @NonNull @UnknownKeyFor @Initialized AttributeWrapper<@UnknownKeyFor @NonNull @Initialized SaX509Certificate,@UnknownKeyFor @NonNull @Initialized ByteArray> awCert() {
		return super.attributeWrapper(awtCert);
	}
	
	public @Nullable @UnknownKeyFor @Initialized SaX509Certificate tryGetCert() {
		return awCert().tryGetValue(ctx);
	}

	/**
	 * Converts the stored bytes in order to test for a value, so this does the same decoding work
	 * as tryGetCert.
	 */
	public @UnknownKeyFor @NonNull @Initialized boolean hasCert() {
		return awCert().tryGetValue(ctx) != null;
	}
	
	public @NonNull @UnknownKeyFor @Initialized SaX509Certificate getCert() {
		return awCert().getValue(ctx);
	}

	/**
	 * Stored as raw bytes and converted to an RSA private key through CryptoCatalog.rsaPrivateKey
	 * on read; keys of other algorithms do not fit this attribute.
	 */
	protected static final @NonNull @UnknownKeyFor @Initialized AttributeWrapperType<@UnknownKeyFor @NonNull @Initialized SaRsaPrivateKey,@UnknownKeyFor @NonNull @Initialized ByteArray> awtPrivateKey= new AttributeWrapperType<>(HttpsCertEntityType.type.privateKey,CryptoCatalog.rsaPrivateKey);

	protected final @NonNull @UnknownKeyFor @Initialized Attribute<@UnknownKeyFor @NonNull @Initialized ByteArray> aPrivateKey() {
		return super.attribute(HttpsCertEntityType.type.privateKey);
	}

	protected final @NonNull @UnknownKeyFor @Initialized AttributeWrapper<@UnknownKeyFor @NonNull @Initialized SaRsaPrivateKey,@UnknownKeyFor @NonNull @Initialized ByteArray> awPrivateKey() {
		return super.attributeWrapper(awtPrivateKey);
	}
	
	public @Nullable @UnknownKeyFor @Initialized SaRsaPrivateKey tryGetPrivateKey() {
		return awPrivateKey().tryGetValue(ctx);
	}

	public @UnknownKeyFor @NonNull @Initialized boolean hasPrivateKey() {
		return awPrivateKey().tryGetValue(ctx) != null;
	}
	
	public @NonNull @UnknownKeyFor @Initialized SaRsaPrivateKey getPrivateKey() {
		return awPrivateKey().getValue(ctx);
	}

}
