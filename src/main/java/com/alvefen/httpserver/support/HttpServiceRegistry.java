/*
 * Keeps a catalog's list of HTTP service definitions as a facet. getOrCreate finds or installs the
 * registry in a catalog being built, and tryGet reads it from a catalog. support returns a builder
 * whose only job is to make sure the registry exists.
 */
package com.alvefen.httpserver.support;

import com.alvefen.annotation.ClassType;
import com.alvefen.core.entity.CatalogBuilder;
import com.alvefen.core.entity.CatalogType;
import com.alvefen.core.entity.facets.Facet;
import com.alvefen.core.type.SimpleJavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.util.TypeMap;

import java.util.ArrayList;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * Because it is an ArrayList, definitions stay in the order they were added and duplicates are not
 * rejected.
 */
public class HttpServiceRegistry extends ArrayList<HttpServiceDefinition> implements Facet {
	
	private static final long serialVersionUID = 1L;

	@ClassType
	public static final @NonNull SimpleJavaType<@NonNull HttpServiceRegistry> type =
		SimpleJavaType.builder(HttpServiceRegistry.class, Facet.type)
		.declaration(HttpServiceRegistry.class, "type")
		.register();
	
	@Override
	public @NonNull Type<@NonNull HttpServiceRegistry> type() {
		return type;
	}
	
	@Override
	@SideEffectFree
	public @NonNull String toString() {
		return "Services"+super.toString();
	}

	public static final @Nullable HttpServiceRegistry tryGet(@NonNull CatalogType catalog) {
		return catalog.tryGetFacet(type);
	}

	/**
	 * The lookup comes before creation so that each call during one build returns the registry
	 * already placed in the facets, letting several service types add to the same list.
	 */
	public static final @NonNull HttpServiceRegistry getOrCreate(@NonNull CatalogType.CatalogTypeBuilderSpi catalog) {
		@NonNull TypeMap<@NonNull Facet> facets = catalog.catalogFacets();
		@Nullable HttpServiceRegistry facet = 
			facets.tryGet(type);
		if (facet != null)
			return facet;
		
		/*
		 * If we don't have a facet, create a new one and place it within the catalog.
		 */
		@NonNull HttpServiceRegistry newFacet = new HttpServiceRegistry();
		facets.put(newFacet);
		return newFacet;
	}

	public static @NonNull CatalogBuilder support() {
		return new CatalogBuilder() {

			@Override
			public void build(@NonNull CatalogType.CatalogTypeBuilderSpi builder) {
				// The result is discarded; the call is made only so that an empty registry is
				// placed in the catalog.
				getOrCreate(builder);
			}};
	}


}
