/*
 * Stand-in for the maker's core library: the type of an entity, a set of attributes whose
 * features are added with include. W is the class that wraps its entities.
 */
package com.alvefen.core.entity;

import com.alvefen.core.crypto.digest.DigestWriter;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public abstract class EntityType<W> extends Type<Entity> {
	private record EntityTypeKey(MultiPartName name) implements TypeKey<Entity> {
		@Override
		public void digest(DigestWriter digest) {
			name.digest(digest);
		}

		@Override
		public String toString() {
			return name.toString();
		}
	}

	private final MultiPartName name;
	private final List<AttributeType<?>> attributes = new ArrayList<>();
	private final List<Object> features = new ArrayList<>();
	private final Map<Function<? super EntityType<?>, ?>, Object> facets = new ConcurrentHashMap<>();
	private boolean initialised = false;

	protected EntityType(MultiPartName name) {
		super(new EntityTypeKey(name));
		this.name = name;
	}

	/**
	 * Runs once, before the type is first used.
	 */
	protected void init() {
	}

	private synchronized void ensureInit() {
		if (!initialised) {
			initialised = true;
			init();
		}
	}

	public EntityType<W> include(Object feature) {
		features.add(feature);
		return this;
	}

	protected <T> AttributeType<T> addAttribute(String attrName, Type<T> valueType) {
		AttributeType<T> attr = new AttributeType<>(attrName, valueType);
		attributes.add(attr);
		return attr;
	}

	public MultiPartName name() {
		return name;
	}

	public List<AttributeType<?>> attributes() {
		return attributes;
	}

	public <F> F feature(Class<F> cls) {
		ensureInit();
		return features.stream().filter(cls::isInstance).map(cls::cast).findFirst().orElse(null);
	}

	public Entity instantiate() {
		ensureInit();
		return new Entity(this);
	}

	public boolean isAssignableFrom(Type<?> type) {
		return type == this;
	}

	/**
	 * Null when the key makes no facet for this type.
	 */
	@SuppressWarnings("unchecked")
	public <F> F tryGetOrCreateFacet(Function<? super EntityType<?>, F> key) {
		ensureInit();
		return (F)facets.computeIfAbsent(key, k -> key.apply(this));
	}
}
