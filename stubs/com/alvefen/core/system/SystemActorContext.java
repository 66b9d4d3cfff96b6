/*
 * Stand-in for the maker's core library: the context of the system itself, which makes and
 * closes system resources.
 */
package com.alvefen.core.system;

import com.alvefen.core.lang.MultiPartName;

public class SystemActorContext extends ActorContext {
	SystemActorContext(SaSystem system, MultiPartName name) {
		super(system, name);
	}
}
