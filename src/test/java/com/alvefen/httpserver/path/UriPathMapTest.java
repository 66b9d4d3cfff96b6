/*
 * Builds UriPathMap instances directly, with plain strings as the services, and routes GET paths
 * through them without a server. Paths are registered on a builder and read through readOnly.
 * route flattens each match into one string, so a test compares service and parameters in a single
 * assertion.
 */
package com.alvefen.httpserver.path;

import static com.alvefen.support.http.HttpMethod.StandardHttpMethod.GET;
import static com.alvefen.support.http.HttpMethod.StandardHttpMethod.POST;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alvefen.httpserver.path.UriPathMap.UriPathMapBuilder;

import java.net.URI;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class UriPathMapTest {
	/**
	 * The service and path parameters a path routes to, as "service key=value ...".
	 */
	private static String route(UriPathMap<String> map, String path) {
		// parse gives null when no registration matches both the method and the path.
		HttpRequestPath<String> parsed = map.parse(GET, path);
		if (parsed == null)
			return null;
		// HttpRequestKey draws the path parameters from the parse and the raw path. For
		// /name/bob/part the result is "variable id=bob".
		return parsed.service() + new HttpRequestKey(parsed, path, null).pathParameters().stream()
				.map(p -> " " + p.key() + "=" + p.value()).collect(Collectors.joining());
	}

	@Test
	void aLiteralSegmentWinsOverAVariableWithoutBacktracking() {
		var map = new UriPathMapBuilder<String>()
				.register("variable", "/name/$[id]/part", GET)
				.register("literal", "/name/me", GET)
				.readOnly();
		// /name/me picks the literal. /name/me/part gives null because, once me has matched the
		// literal branch, matching does not go back to try $[id].
		assertEquals("literal", route(map, "/name/me"));
		assertEquals("variable id=bob", route(map, "/name/bob/part"));
		assertNull(route(map, "/name/me/part"));
		// The right path with a method that is not registered also gives null.
		assertNull(map.parse(POST, "/name/me"));
	}

	@Test
	void aMultiSegmentVariableTakesTheRestAndComesLast() {
		// path(*) takes every remaining segment, so /file/a/b/c/d gives dir=a and path=b/c/d,
		// while /file/a, with none left for it, fails. Registering more segments after a
		// multi-segment variable throws.
		var builder = new UriPathMapBuilder<String>().register("files", "/file/$[dir]/$[path(*)]", GET);
		assertEquals("files dir=a path=b/c/d", route(builder.readOnly(), "/file/a/b/c/d"));
		assertNull(route(builder.readOnly(), "/file/a"));
		assertThrows(IllegalStateException.class, () -> builder.register("after", "/other/$[path(*)]/x", GET));
	}

	@Test
	void aBoundPathOrVariableCannotBeRebound() {
		var builder = new UriPathMapBuilder<String>()
				.register("get", "/a", GET)
				.register("post", "/a", POST)
				.register("single", "/s/$[x]", GET)
				.register("multi", "/m/$[x(*)]", GET);
		// The same method on the same path is refused. A place held by a single-segment variable
		// cannot take a multi-segment one, and a place held by a multi-segment variable cannot
		// take another variable of either kind, even under another name and method. The refused
		// attempts leave the first multi binding working.
		assertThrows(IllegalStateException.class, () -> builder.register("again", "/a", GET));
		assertThrows(IllegalStateException.class, () -> builder.register("again", "/s/$[y(*)]", POST));
		assertThrows(IllegalStateException.class, () -> builder.register("again", "/m/$[y(*)]", POST));
		assertThrows(IllegalStateException.class, () -> builder.register("again", "/m/$[y]", POST));
		assertEquals("multi x=b/c", route(builder.readOnly(), "/m/b/c"));
	}

	@Test
	void segmentsAreSplitBeforeTheyAreDecoded() {
		var map = new UriPathMapBuilder<String>()
				.register("spaced", "/my%20dir/$[id]", GET)
				.readOnly();
		// %2F decodes to a slash inside the value rather than a separator, and the registered %20
		// matches a literal space. An unencoded slash makes two segments and no match.
		assertEquals("spaced id=a/b c", route(map, "/my dir/a%2Fb%20c"));
		assertNull(route(map, "/my dir/a/b"));
		// The absolute factory splits first and then decodes each segment, so %2F stays inside one
		// value and %25 gives a single percent sign.
		assertArrayEquals(new String[] {"a/b", "50%"},
				UriPathFactory.StandardUriPathFactory.absolute.parse(URI.create("/a%2Fb/50%25")).toArray());
	}
}
