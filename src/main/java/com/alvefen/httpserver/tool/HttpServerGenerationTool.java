/*
 * Runs as a command-line tool that walks every type in the HTTP server catalog and asks each
 * entity type for its class-file generator facet. Non-entity types, and entity types with no such
 * facet, are skipped. Each generator runs with the tool's inherited context, and progress is
 * logged through the inherited logger. The run reports success only after the whole catalog has
 * been processed.
 */
package com.alvefen.httpserver.tool;

import com.alvefen.core.entity.EntityType;
import com.alvefen.core.entity.codegen.ClassFileGenerators;
import com.alvefen.core.lang.Level;
import com.alvefen.core.system.cli.CommandLineTool;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeCatalog;
import com.alvefen.httpserver.HttpServerCatalog;

import org.checkerframework.checker.nullness.qual.NonNull;

@SuppressWarnings({"initialization","dereference.of.nullable","argument","unboxing.of.nullable"})
public class HttpServerGenerationTool extends CommandLineTool{
	public static final @NonNull JavaType<HttpServerGenerationTool> type = JavaType.forClass(HttpServerGenerationTool.class);
	
	public HttpServerGenerationTool() {
	}

	@SuppressWarnings("ifuse.unknownMethodKind")
	private void processCatalog(TypeCatalog typeCatalog) {
		// Types that are not EntityType are skipped before logging, so "Checking" lines appear
		// only for entity types.
		for (Type<?> type : typeCatalog) {
			if (!(type instanceof EntityType<?> entityType)) {continue;}
			logger.log(ctx,Level.INFO,"Checking $[#1]",type.toString());
			// tryGetOrCreateFacet may return null when no generator applies, and the null check
			// below treats that as "nothing to generate".
			ClassFileGenerators generator = entityType.tryGetOrCreateFacet(ClassFileGenerators.facetKey);
			if (generator == null) {continue;}
			logger.log(ctx,Level.INFO,"Generating $[#1]",type.toString());
			generator.generate(ctx);
		}
	}

	@Override
	protected void handleRun() throws Exception {
		processCatalog(HttpServerCatalog.catalog);
		// Set only after every generator has run; an exception from generate propagates out of
		// handleRun before this assignment.
		returnCode = 0;
	}

	public static void main(@NonNull String @NonNull ... args) {
		System.exit(new HttpServerGenerationTool().run(args));
	}

}
