/*
 * Gathers the five test service types under one type catalog named from the parts sahttpserver,
 * services, test and catalog.
 */
package com.alvefen.httpserver.services.test;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.type.TypeCatalog;

import org.checkerframework.checker.nullness.qual.NonNull;

public class TestServiceCatalog extends TypeCatalog {
	
	/**
	 * Sole instance, since the constructor is private.
	 */
	public static final @NonNull TestServiceCatalog catalog = new TestServiceCatalog();

	private TestServiceCatalog() {
		super(new MultiPartName("sahttpserver", "services","test","catalog"));
		registerTypes(
				EmptyService.type,
				RepeatService.type,
				SlowPayloadService.type,
				SlowResponseService.type,
				TestBinaryService.type
			);
	}
}
