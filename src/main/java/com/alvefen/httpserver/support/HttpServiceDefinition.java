package com.alvefen.httpserver.support;

import com.alvefen.core.log.Logger;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.Pair;
import com.alvefen.support.io.http.HttpMethod;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface HttpServiceDefinition {

	/**
	 * The HttpServiceFactory that actually instantiates the service that this
	 * definition defines.
	 */
	public @NonNull HttpServiceFactory getServiceFactory(@NonNull ActorContext ctx);
	
	/**
	 * The HttpServiceFactory that actually instantiates the service that this
	 * definition defines, or null if there is none.
	 */
	public @Nullable HttpServiceFactory tryGetServiceFactory(@NonNull ActorContext ctx);
	
	/**
	 * Get a list of pairs, each pair indicating a url/urlPrefix and list of methods
	 * that this service is bound to.
	 * 
	 * @return the list of url and methods that this service is bound to.
	 */
	public @NonNull List<@NonNull Pair<@NonNull String, @NonNull HttpMethod @NonNull []>> bindings();
	
	/**
	 * The type of service being defined.
	 * 
	 * @return the type of service being defined
	 */
	public @NonNull Type<@NonNull ?> serviceType();
	
	/**
	 * The logger that should be used to log related to this service.
	 */
	public @NonNull Logger logger();
}
