/*
 * Stand-in for the maker's core library: the type of a Java class, one per class.
 */
package com.alvefen.core.type;

import com.alvefen.core.crypto.digest.DigestWriter;
import com.alvefen.core.data.int8.codec.TextCodec;
import com.alvefen.core.entity.Entity;
import com.alvefen.core.entity.EntityType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JavaType<T> extends Type<T> {
	private static final Map<Class<?>, JavaType<?>> types = new ConcurrentHashMap<>();

	private record ClassKey<T>(Class<T> javaClass) implements TypeKey<T> {
		@Override
		public void digest(DigestWriter digest) {
			digest.write(TextCodec.utf8, javaClass.getName());
		}

		@Override
		public String toString() {
			return javaClass.getName();
		}
	}

	private final Class<T> javaClass;

	private JavaType(Class<T> javaClass) {
		super(new ClassKey<>(javaClass));
		this.javaClass = javaClass;
	}

	@SuppressWarnings("unchecked")
	public static <T> JavaType<T> forClass(Class<T> javaClass) {
		return (JavaType<T>)types.computeIfAbsent(javaClass, JavaType::new);
	}

	public Class<T> javaClass() {
		return javaClass;
	}

	@Override
	public T cast(Object obj) {
		return javaClass.cast(obj);
	}

	public <F> JavaType<T> convertsFrom(Type<F> from, Conversion<F, ? extends T> conversion) {
		fromConversions.put(from, conversion);
		return this;
	}

	/**
	 * The same for an entity type, which a subclass may extend raw, so that the entity type of
	 * the conversion cannot be inferred from it.
	 */
	public JavaType<T> convertsFrom(EntityType<?> from, Conversion<Entity, ? extends T> conversion) {
		fromConversions.put(from, conversion);
		return this;
	}

	public <R> JavaType<T> convertsTo(Type<R> to, Conversion<T, ? extends R> conversion) {
		toConversions.put(to, conversion);
		return this;
	}
}
