/*
 * Runs as a command-line tool that serves the system and test service catalogs on port 9080 and
 * logs the address it listens on. It returns only once the server channel has closed.
 */
package com.alvefen.httpserver.tool;

import com.alvefen.core.lang.Level;
import com.alvefen.core.system.cli.CommandLineTool;
import com.alvefen.httpserver.HttpServer;
import com.alvefen.httpserver.HttpServerFactory;
import com.alvefen.httpserver.services.system.SystemServiceCatalog;
import com.alvefen.httpserver.services.test.TestServiceCatalog;

import org.checkerframework.checker.nullness.qual.NonNull;

public class HttpServerTool extends CommandLineTool {

	@Override
	protected void handleRun() throws Exception {
		try (HttpServer server = new HttpServerFactory(9080)
				.register(SystemServiceCatalog.catalog)
				.register(TestServiceCatalog.catalog)
				.newServer(ctx)) {
			logger.log(ctx,Level.INFO,"Listening on $[#1]",server.getLocalAddress());
			server.join();
		}
		returnCode = 0;
	}

	public static void main(@NonNull String @NonNull ... args) {
		System.exit(new HttpServerTool().run(args));
	}
}
