/*
 * Single shared catalog, named by a four-part name, that registers the types of the echo, ping and
 * not-found services when it is constructed.
 */
package com.alvefen.httpserver.services.system;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.type.TypeCatalog;

import org.checkerframework.checker.nullness.qual.NonNull;

public class SystemServiceCatalog
extends TypeCatalog {
	public static final @NonNull SystemServiceCatalog catalog
		= new SystemServiceCatalog();

	private SystemServiceCatalog() {
		super(new MultiPartName("sahttpserver","services","system","catalog"));
		// Each service is registered through its static type field, which is fully initialized
		// when its class loads.
		registerTypes(
			EchoService.type,
			PingService.type,
			ResourceNotFoundService.type
		);
	}
}
