/*
 * Stand-in for the maker's core library: holds one system resource until the system closes it.
 */
package com.alvefen.core.system.resource;

import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SystemActorContext;

public interface SystemResourceSpi<T> {
	T resource(ActorContext ctx);

	void closeResource(SystemActorContext ctx);
}
