/*
 * Routes request paths to registered services through a tree of UriPathMapNode. register parses a
 * template and walks or creates one node per segment. A plain segment becomes a literal child,
 * "$[name]" becomes a single-segment variable, and "$[name(*)]" becomes a trailing variable that
 * takes the rest of the path. The service and the template's variable names are then stored on the
 * final node for each HTTP method. parse walks the same tree with a real path and collects literal
 * and variable parts. It then labels the variables with the stored names, and returns null when
 * the path or the method does not match.
 */
package com.alvefen.httpserver.path;

import com.alvefen.core.system.SaSystem;
import com.alvefen.support.http.HttpMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.checkerframework.checker.index.qual.Positive;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class UriPathMap<T> {

    /**
     * Collects registrations fluently; readOnly hands back the same map it has been filling, so a
     * later register call on the builder still changes that map.
     */
    public static class UriPathMapBuilder<T> {
        private final UriPathMap<T> registry;

        public UriPathMapBuilder() {
            registry = new UriPathMap<>();
        }

        public @NonNull UriPathMapBuilder<T> register(@NonNull T service, @NonNull String path, @NonNull HttpMethod @NonNull ... methods) {
            registry.register(service,Arrays.asList(methods),path);
            return this;
        }

        public @NonNull UriPathMap<T> readOnly() {
            return registry;
        }
    }

    private final @NonNull UriPathMapNode<T> root;

    public UriPathMap() {
        root = new UriPathMapNode<>("Root");
    }

    @NonNull UriPathMap<T> register(@NonNull T service, @NonNull Collection<@NonNull HttpMethod> methods, @NonNull String url) {
        var pathReader =  new UriPathReader(UriPathFactory.StandardUriPathFactory.absolute.parse(url));
        var varNames = new ArrayList<@NonNull String>(pathReader.length());

        @NonNull UriPathMapNode<T> node = root;
        // Variable nodes are named p1, p2, … by their position among the template's variables, not
        // by the template names. That makes "/name/$[parentId]" and "/name/$[nameId]/part" share
        // one variable node under "name". The real names are kept per service in varNames.
        int varIndex = 1;
        while (pathReader.hasNext()) {
            var part = pathReader.next();
            if (part.startsWith("$[")) {
                if (part.endsWith("(*)]")) {
                    // For "$[path(*)]" this drops the leading "$[" and trailing "(*)]", giving
                    // "path".
                    var  name = part.substring(2,part.length()-4).trim();
                    varNames.add(name);
                    node = node.addMultiPartVar("p" + (varIndex++));
                    // A multi-segment variable swallows every remaining segment when matching, so
                    // nothing may follow it in a template.
                    if (pathReader.hasNext()) {
                        throw new IllegalStateException("$* must be last element");
                    }
                }
                else {
                    // For "$[nameId]" this drops "$[" and "]", giving "nameId".
                    var name = part.substring(2,part.length()-1).trim();
                    varNames.add(name);
                    node = node.addSinglePartVar("p" + (varIndex++));
                }
            }
            else {
                node = node.addLiteral(part);
            }
        }

        // The order of varNames matches the order of variable parts, which parse relies on when
        // assigning keys.
        if (varNames.isEmpty()) {
            node.set(service,methods,Collections.emptyList());
        }
        else {
            varNames.trimToSize();
            node.set(service,methods,varNames);
        }
        return this;
    }

    public @Nullable  HttpRequestPath<T> parse(@NonNull HttpMethod method, @NonNull String path) {
        var pathKey = UriPathFactory.StandardUriPathFactory.absolute.parse(path);
        return parse(method,pathKey);
    }



    /**
     * Matching is greedy with no backtracking. At each node a literal child wins over a variable,
     * and if that literal route dead-ends the result is null, even when the variable route would
     * have matched.
     */
    public @Nullable HttpRequestPath<T> parse(@NonNull HttpMethod method, @NonNull UriPath pathKey) {
        var elements = new ArrayList<@NonNull HttpRequestPathPart>(pathKey.length());
        var keyReader = new UriPathReader(pathKey);
        // Numbers each variable element 1, 2, … in the order it is met in the path.
        @Positive int varIndex = 1;
        @NonNull UriPathMapNode<T> node = root;

        while (keyReader.hasNext()) {
            var part = keyReader.next();
            var child = node.tryGetLiteralNode(part);
            if (child != null) {
                node = child;
                // commit followed by consume yields a sub-path holding just the segment or
                // segments read since the last consume.
                elements.add(new HttpRequestPathPart.HttpPathElementLiteral(keyReader.commit().consume()));
            }
            else if (node.hasSinglePartVar()) {
                elements.add(new HttpRequestPathPart.HttpPathElementSingleVariable(varIndex++,node.varName(),keyReader.commit().consume()));
                node = node.varNode();
            }
            else if (node.hasMultiPartVar()) {
                // A multi-part variable takes the rest of the path
                while (keyReader.hasNext()) {
                    keyReader.skip();
                }
                elements.add(new HttpRequestPathPart.HttpPathElementMultiVariable(varIndex++,node.varName(),keyReader.commit().consume()));
                node = node.varNode();
            }
            else {
                return null;
            }
        }

        // A path that matches fully but has no service bound for this method gives null, just as
        // an unmatched path does.
        if (node.hasValue(method)) {
            var nodeValue = node.value(method);
            int nameIdx = 0;
            for (var element : elements) {
                // Names are taken in element order. For "/name/bob/part/fname" the two variables
                // get the keys nameId and partId from the getNamePart registration.
                if (element instanceof HttpRequestPathPart.HttpPathElementSingleVariable single) {
                    single.setKey(nodeValue.varNames.get(nameIdx++));
                }
                else if (element instanceof HttpRequestPathPart.HttpPathElementMultiVariable multi) {
                    multi.setKey(nodeValue.varNames.get(nameIdx++));
                }
            }
            return new HttpRequestPath<>(method,pathKey,elements,nodeValue.service);
        }

        return null;
    }

    /**
     * Builds a small demo map and prints the parse result for a series of sample paths.
     */
    public static void main(@NonNull String @NonNull [] parms) {
        try (var ctx = SaSystem.system().newCommandLineContext()) {
            var r = new UriPathMap<String>()
                .register("ListNames",Collections.singletonList(HttpMethod.StandardHttpMethod.GET),"/name")
                .register("getName",Collections.singletonList(HttpMethod.StandardHttpMethod.GET),"/name/$[parentId]")
                .register("listNameParts",Collections.singletonList(HttpMethod.StandardHttpMethod.GET),"/name/$[nameId]/part")
                .register("getNamePart",Collections.singletonList(HttpMethod.StandardHttpMethod.GET),"/name/$[nameId]/part/$[partId]")
                .register("getPath",Collections.singletonList(HttpMethod.StandardHttpMethod.GET),"/file/$[path(*)]")
            ;

            System.out.println("/name: " + r.parse(HttpMethod.StandardHttpMethod.GET,"/name"));
            System.out.println("/name/bob: " + r.parse(HttpMethod.StandardHttpMethod.GET,"/name/bob"));
            System.out.println("/name/bob/part: " + r.parse(HttpMethod.StandardHttpMethod.GET,"/name/bob/part"));
            System.out.println("/name/bob/part/fname: " + r.parse(HttpMethod.StandardHttpMethod.GET,"/name/bob/part/fname"));
            System.out.println("/file: " + r.parse(HttpMethod.StandardHttpMethod.GET,"/file"));
            // absolute parsing turns "/file/." into ["file", "."], so "." is taken by the path
            // variable.
            System.out.println("/file/.: " + r.parse(HttpMethod.StandardHttpMethod.GET,"/file/."));

            // "%20" is decoded during parsing, so the variable sees "two eh".
            System.out.println("/file/tree/one/two+eh/three: " + r.parse(HttpMethod.StandardHttpMethod.GET,"/file/tree/one/two%20eh/three"));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
