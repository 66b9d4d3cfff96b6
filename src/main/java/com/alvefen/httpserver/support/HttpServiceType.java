/*
 * Describes one HttpService class as a type that carries its URL bindings and, through a type
 * conversion, its factory. Callers start with builder, chain factory and add calls on the inner
 * builder, and later build the type into a catalog. There, build appends it to the catalog's
 * HttpServiceRegistry, and getServiceFactory later finds the factory through the conversion the
 * builder registered.
 */
package com.alvefen.httpserver.support;

import com.alvefen.core.entity.CatalogBuilder;
import com.alvefen.core.entity.CatalogType;
import com.alvefen.core.entity.code.ClassFileBuilder;
import com.alvefen.core.key.SystemKey;
import com.alvefen.core.key.SystemKeyDomain;
import com.alvefen.core.log.Logger;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.core.type.TypeWithTypeBuilder;
import com.alvefen.core.util.Pair;
import com.alvefen.httpserver.service.HttpService;
import com.alvefen.support.io.http.HttpMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * A type describing a class that implements the HttpService interface, the
 * urls and methods it is bound to and the factory that creates it. When used
 * as a catalog builder it registers itself in the catalog's HttpServiceRegistry.
 * 
 * @param <T> The http service instance being created.
 */
public class HttpServiceType<T extends HttpService>
	extends TypeWithTypeBuilder<T> 
	implements CatalogBuilder, HttpServiceDefinition {
	
	/**
	 * Filled only by the builder's add calls. bindings returns this same list object, so changes
	 * made through it show up here.
	 */
	private final @NonNull List<@NonNull Pair<@NonNull String, @NonNull HttpMethod @NonNull []>>
	bindings;
	
	private HttpServiceType(@NonNull TypeSystem typeSystem, @NonNull SystemKey systemKey, @NonNull Class<T> wrapperClass) {
		super(typeSystem, systemKey, wrapperClass, Collections.emptyList());
		
		bindings = new ArrayList<>(1);
	}
	
	@Override
	public @NonNull HttpServiceFactory getServiceFactory(@NonNull ActorContext ctx) {
		// Relies on the conversion registered by the builder's factory method;
		// tryGetServiceFactory is the variant declared to return null when no factory is found.
		return HttpServiceFactory.type.convert(ctx, this);
	}
	
	@Override
	public @Nullable HttpServiceFactory tryGetServiceFactory(@NonNull ActorContext ctx) {
		return HttpServiceFactory.type.tryConvert(ctx, this);
	}
	
	@Override
	public @NonNull List<@NonNull Pair<@NonNull String, @NonNull HttpMethod @NonNull []>>
	bindings() {
		return bindings;
	}

	@Override
	@SideEffectFree 
	public @NonNull String toString() {
		return javaClass.getSimpleName();
	}

	@Override
	public @NonNull HttpServiceType<T> serviceType() {
		return this;
	}
	
	@Override
	public @NonNull Logger logger() {
		return Logger.getLogger(this);
	}
	
	@Override
	public @NonNull String javaDeclaration(@Nullable ClassFileBuilder builder) {
		return javaClass.getSimpleName();
	}
	
	
	public class HttpServiceHandlerTypeBuilder extends Type.TypeBuilder {

		private HttpServiceHandlerTypeBuilder() {
			super(HttpServiceType.this);
		}
		
		public @NonNull HttpServiceHandlerTypeBuilder
		factory(@NonNull HttpServiceFactory serviceFactory) {
			// The lambda ignores its context, key and value and always returns the one factory
			// passed here.
			typeConvertsTo((ctx,key,value)->serviceFactory,
					HttpServiceFactory.type);
			return this;
		}
		
		public @NonNull HttpServiceHandlerTypeBuilder add(
				@NonNull String uri, 
				@NonNull HttpMethod @NonNull ... methods) {
			// One call records one pair, so a uri given with two methods adds a single pair whose
			// array holds both methods, not two pairs.
			bindings.add(Pair.of(uri,methods));
			return this;
		}
	}
	
	public static <T extends HttpService> @NonNull HttpServiceType<T>.HttpServiceHandlerTypeBuilder
	builder(@NonNull Class<T> wrapperClass) {
		@NonNull TypeSystem typeSystem = TypeSystem.defaultTypeSystem;
		// The key is derived from the wrapper class in the standard domain, so each service class
		// maps to its own key.
		@NonNull SystemKey systemKey = SystemKey.valueOf(SystemKeyDomain.standard, wrapperClass);
		return new HttpServiceType<>(typeSystem,systemKey,wrapperClass).
				new HttpServiceHandlerTypeBuilder();
	}

	@Override
	public void build(@NonNull CatalogType.CatalogTypeBuilderSpi builder) {
		@NonNull HttpServiceRegistry handlers =
			HttpServiceRegistry.getOrCreate(builder);
		// The definition is appended on every build call, so building the same type into a catalog
		// twice lists it twice.
		handlers.add(this);
	}
}
