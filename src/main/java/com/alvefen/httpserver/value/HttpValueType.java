/*
 * Describes the kinds of HTTP value as types. Each HttpValueType pairs an HttpValueKey constant
 * with a Java class, which it uses for instance checks, casts, and the import and type name that
 * generated code needs. Digests and toString come from the key alone. HttpValueAttrKey pairs a key
 * with a string id, and equal pairs are equal keys, so the pairs can be registered on an
 * AttributeType.
 */
package com.alvefen.httpserver.value;

import com.alvefen.core.crypto.digest.DigestWriter;
import com.alvefen.core.data.int8.codec.VariableLengthEncoder;
import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.AttributeTypeBuilder;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.text.writer.code.CodeContext;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeKey;
import com.alvefen.core.type.TypeSystem;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class HttpValueType<@NonNull JT extends @NonNull HttpValue> extends Type<HttpValue> {
	public enum HttpValueKey implements TypeKey<HttpValue> {
		clientCerts,
		leadingHeader,
		trailingHeader,
		leadingCookie,
		trailingCookie,
		queryParameter,
		formParameter,
		path;

		@Override
		public void digest(@NonNull DigestWriter digest) {
			// The digest is the constant's ordinal, encoded at variable length, so reordering or
			// inserting constants changes every digest built from these keys.
			digest.write(VariableLengthEncoder.codec,(long)ordinal());
		}

		public @NonNull MultiPartName typeName() {
			// The enum class's multi-part name gets the constant's name as its last part, so each
			// constant has a distinct name.
			return MultiPartName.fromClass(getClass()).append(name());
		}
	}

	private final @NonNull Class<JT> javaClass;

	public HttpValueType(@NonNull HttpValueKey code, @NonNull Class<JT> javaClass) {
		super(code);
		this.javaClass = javaClass;
	}

	public final @NonNull HttpValueAttrKey attrKey(final @NonNull String id) {
		// A new object is built on each call, but two calls with the same type and id give equal
		// keys with equal hash codes.
		return new HttpValueAttrKey(typeKey(), id);
	}

	public static final class HttpValueAttrKey implements AttributeTypeBuilder {
		private final @NonNull HttpValueKey type;
		private final @NonNull String key;

		private HttpValueAttrKey(final @NonNull HttpValueKey type, final @NonNull String key) {
			this.type = type;
			this.key = key;
		}

		@Override
		@SideEffectFree
		public @NonNull String toString() {
			return type+"."+key;
		}

		/**
		 * The default field based hash code.
		 *
		 * @return The field based hash code for this object. This hash code
		 *         must satisfy
		 *         <blockquote>
		 *         <code>
		 *                          x.equals(value)
		 *                          implies
		 *                          x.hashCode()==value.hashCode()
		 *         </code>
		 *         </blockquote>
		 *         for all values of x.
		 *
		 * @see Objects#hash(Object...)
		 */
		@Override
		@Pure
		public int hashCode() {
			return Objects.hash(type,key);
		}

		@EnsuresNonNullIf(expression = "#1",result = true)
		@Pure
		@Override
		public boolean equals(@Nullable Object obj) {
			// Enum constants are singletons, so == is enough for the type, while the id needs
			// equals. These are the same two fields hashCode uses, which keeps the two methods
			// consistent.
			if (obj instanceof @NonNull HttpValueAttrKey comp)
				return type == comp.type &&
					key.equals(comp.key);

			return false;
		}

		public void build(@NonNull AttributeType<?> attrType) {
			attrType.addKeys(this);
		}
	}

	@Override
	public @NonNull HttpValueKey typeKey() {
		return (HttpValueKey)super.typeKey;
	}

	public void codeGenWriteImports(@NonNull CodeContext ctx) {
		ctx.addImport(javaClass);
	}

	public @NonNull String codeGenTypeString(int usageFlags) {
		// usageFlags is ignored and only the simple name is produced. Generated code resolves that
		// name only through the import added by codeGenWriteImports.
		return javaClass.getSimpleName();
	}

	public boolean isInstance(@NonNull Object obj) {
		return javaClass.isInstance(obj);
	}

	@Override
	public @NonNull JT cast(@NonNull Object obj) {
		// Class.cast throws ClassCastException when obj is not an instance of javaClass, so check
		// with isInstance first to avoid it.
		return javaClass.cast(obj);
	}

	protected void process(@NonNull TypeSystem typeSystem) {
	}

	public void digest(@NonNull DigestWriter digest) {
		// javaClass plays no part here, so two types with the same key digest the same.
		typeKey.digest(digest);
	}

	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return typeKey.toString();
	}
}
