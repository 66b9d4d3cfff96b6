/*
 * Defines the entity type that HttpsCertBase wraps. It has five attributes: three strings for
 * alias, client-auth mode and JCE provider, and two byte arrays for a certificate and a private
 * key. Each attribute gets bean wrapper support under one shared bean name and a text form. The
 * text form is plain string for the three strings and base64url for the byte attributes. A single
 * instance is exposed through the static type field.
 */
package com.alvefen.httpserver.support;

import com.alvefen.core.crypto.cert.SaX509Certificate;
import com.alvefen.core.crypto.key.SaRsaPrivateKey;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.codegen.WrapperClassFile;
import com.alvefen.core.entity.handler.InitialValue;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.text.entity.TextEntityType;
import com.alvefen.core.text.entity.TextValueTypes;
import com.alvefen.core.text.entity.attr.TextValueAttributeType;
import com.alvefen.core.type.JavaTypes;

import org.checkerframework.checker.nullness.qual.NonNull;

public class HttpsCertEntityType extends EntityType {
	
	/**
	 * Must stay declared above the static type field. The instance field initializers read
	 * beanName while type is being constructed, and a later declaration would leave it null at
	 * that moment.
	 */
	private static final @NonNull MultiPartName beanName = new MultiPartName("HttpsCertBase");

	/**
	 * Private, so the static type field holds the only instance.
	 */
	private HttpsCertEntityType() {
		super(new MultiPartName("sahttpserver","httpscert"));
	}

	protected void init() {
		// Adds type-level bean support and text support named "HttpsCert", alongside the
		// per-attribute support declared below.
		include(WrapperClassFile.beanSupport(beanName,1))
			.include(TextEntityType.support("HttpsCert"));
	}
	
	public final @NonNull AttributeType<@NonNull String> alias = addAttribute("alias",JavaTypes.string)
			.include(WrapperClassFile.beanAttrSupport(beanName,1,176))
			.include(TextValueAttributeType.support(TextValueTypes.string));

	public final @NonNull AttributeType<@NonNull String> clientAuth = addAttribute("clientAuth",JavaTypes.string)
			.include(new InitialValue("NONE"))
			.include(WrapperClassFile.beanAttrSupport(beanName,1,176))
			.include(TextValueAttributeType.support(TextValueTypes.string));

	public final @NonNull AttributeType<@NonNull String> jceProvider = addAttribute("jceProvider",JavaTypes.string)
			.include(WrapperClassFile.beanAttrSupport(beanName,1,176))
			.include(TextValueAttributeType.support(TextValueTypes.string));

	/**
	 * Stored as raw bytes, but bean support is told the value type SaX509Certificate; in text form
	 * the bytes are written as base64url.
	 */
	public final @NonNull AttributeType<@NonNull ByteArray> cert = addAttribute("cert",ByteArray.rawType)
			.include(WrapperClassFile.beanAttrSupport(beanName,SaX509Certificate.type,1,176))
			.include(TextValueAttributeType.support(TextValueTypes.b64url));

	public final @NonNull AttributeType<@NonNull ByteArray> privateKey = addAttribute("privateKey",ByteArray.rawType)
			.include(WrapperClassFile.beanAttrSupport(beanName,SaRsaPrivateKey.type,1,176))
			.include(TextValueAttributeType.support(TextValueTypes.b64url));


	/**
	 * Created last in static initialization; HttpsCertBase's static descriptors read the attribute
	 * fields of this instance.
	 */
	public static final @NonNull HttpsCertEntityType type = new HttpsCertEntityType();
}
