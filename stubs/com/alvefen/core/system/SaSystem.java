/*
 * Stand-in for the maker's core library: the one system of this JVM. It hands out actor contexts
 * and system resources, each resource made once and closed when the JVM shuts down.
 */
package com.alvefen.core.system;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.resource.SystemResourceKey;
import com.alvefen.core.system.resource.SystemResourceSpi;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SaSystem {
	private static final SaSystem system = new SaSystem();

	private final SystemActorContext systemCtx =
			new SystemActorContext(this, new MultiPartName("system"));
	private final Map<SystemResourceKey<?>, SystemResourceSpi<?>> resources = new LinkedHashMap<>();

	private SaSystem() {
		Runtime.getRuntime().addShutdownHook(new Thread(this::closeResources, "SaSystem shutdown"));
	}

	public static SaSystem system() {
		return system;
	}

	public ActorContext newActorContext(MultiPartName name) {
		return new ActorContext(this, name);
	}

	public ActorContext newCommandLineContext() {
		return newActorContext(new MultiPartName("cli"));
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> T getResource(ActorContext ctx, SystemResourceKey<T> key) {
		SystemResourceSpi<T> spi = (SystemResourceSpi<T>)resources.get(key);
		if (spi == null) {
			spi = key.factory().newResource(ctx, systemCtx);
			resources.put(key, spi);
		}
		return spi.resource(ctx);
	}

	private synchronized void closeResources() {
		for (SystemResourceSpi<?> spi : resources.values())
			spi.closeResource(systemCtx);
		resources.clear();
	}
}
