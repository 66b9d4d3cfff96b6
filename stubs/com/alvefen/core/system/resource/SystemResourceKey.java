/*
 * Stand-in for the maker's core library: names a system resource and the factory that makes it.
 */
package com.alvefen.core.system.resource;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SystemActorContext;
import com.alvefen.core.type.JavaType;

public final class SystemResourceKey<T> {
	@FunctionalInterface
	public interface Factory<T> {
		SystemResourceSpi<T> newResource(ActorContext ctx, SystemActorContext actor);
	}

	private final MultiPartName name;
	private final Factory<T> factory;

	private SystemResourceKey(MultiPartName name, Factory<T> factory) {
		this.name = name;
		this.factory = factory;
	}

	public static <T> SystemResourceKey<T> valueOf(MultiPartName name, JavaType<T> type, Factory<T> factory) {
		return new SystemResourceKey<>(name, factory);
	}

	public Factory<T> factory() {
		return factory;
	}

	@Override
	public String toString() {
		return name.toString();
	}
}
