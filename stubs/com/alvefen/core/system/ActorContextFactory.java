/*
 * Stand-in for the maker's core library: makes a new named actor context.
 */
package com.alvefen.core.system;

import com.alvefen.core.lang.MultiPartName;

@FunctionalInterface
public interface ActorContextFactory {
	ActorContext newActorContext(MultiPartName name);
}
