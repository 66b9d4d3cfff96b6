/*
 * Stand-in for the maker's core library: the named context an actor works in.
 */
package com.alvefen.core.system;

import com.alvefen.core.lang.MultiPartName;

public class ActorContext implements AutoCloseable {
	private final SaSystem system;
	private final MultiPartName name;

	ActorContext(SaSystem system, MultiPartName name) {
		this.system = system;
		this.name = name;
	}

	public SaSystem system() {
		return system;
	}

	@Override
	public void close() {
	}

	@Override
	public String toString() {
		return "ActorContext[" + name + "]";
	}
}
