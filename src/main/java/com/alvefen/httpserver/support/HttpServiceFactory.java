/*
 * Turns an HttpServiceSpi into an HttpService. The registered type constant lets other types
 * convert into a factory, as HttpServiceType does through its builder's factory call.
 */
package com.alvefen.httpserver.support;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.httpserver.service.HttpService;
import com.alvefen.httpserver.spi.HttpServiceSpi;

import org.checkerframework.checker.nullness.qual.NonNull;

@FunctionalInterface
public interface HttpServiceFactory {

	@ClassType
	public static final @NonNull SimpleJavaType<@NonNull HttpServiceFactory>
	type = SimpleJavaType.builder(HttpServiceFactory.class).register();
	
	public @NonNull HttpService createService(@NonNull HttpServiceSpi serviceSpi);
}
