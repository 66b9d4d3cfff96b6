/*
 * Runs the generation tool and checks the HttpsCertBase source it writes under
 * target/generated-sources. The file is deleted first, so only a fresh write can pass, the tool
 * must return 0, and the file must hold the package line and all five getters.
 */
package com.alvefen.httpserver.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class HttpServerGenerationToolTest {
	@Test
	void writesTheWrapperOfHttpsCertBase() throws Exception {
		Path file = Path.of("target/generated-sources/entity/com/alvefen/httpserver/support/HttpsCertBase.java");
		Files.deleteIfExists(file);
		assertEquals(0, new HttpServerGenerationTool().run());
		String source = Files.readString(file);
		assertTrue(source.contains("package com.alvefen.httpserver.support;"), source);
		for (String getter : new String[] {"String getAlias();", "String getClientAuth();", "String getJceProvider();",
				"SaX509Certificate getCert();", "SaRsaPrivateKey getPrivateKey();"})
			assertTrue(source.contains(getter), getter);
	}
}
