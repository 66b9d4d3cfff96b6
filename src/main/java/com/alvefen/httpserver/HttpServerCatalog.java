/*
 * Single shared type catalog under a two-part name that registers the HTTPS certificate entity
 * type and the server generation tool type when first loaded.
 */
package com.alvefen.httpserver;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.type.TypeCatalog;
import com.alvefen.httpserver.support.HttpsCertEntityType;
import com.alvefen.httpserver.tool.HttpServerGenerationTool;

import org.checkerframework.checker.nullness.qual.NonNull;

public class HttpServerCatalog
		extends TypeCatalog {
	/**
	 * Created during class initialisation, so registration runs once.
	 */
	public static final @NonNull HttpServerCatalog catalog = new HttpServerCatalog();

	private HttpServerCatalog() {
		super(new MultiPartName("sahttpserver", "catalog"));
		registerTypes(HttpsCertEntityType.type, HttpServerGenerationTool.type);
	}
}
