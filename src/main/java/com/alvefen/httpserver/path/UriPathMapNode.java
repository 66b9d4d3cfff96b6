/*
 * Forms one node of the routing tree that UriPathMap builds and walks. Each node keeps literal
 * children keyed by exact segment text. It has at most one variable edge, which either covers one
 * segment or all remaining segments, and it holds per-method bindings to a service. The add
 * methods are used while registering and are get-or-create where allowed. The query methods are
 * used while matching.
 */
package com.alvefen.httpserver.path;

import com.alvefen.core.util.CommonUtil;
import com.alvefen.support.http.HttpMethod;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.SideEffectFree;

class UriPathMapNode<T> {
    private final @NonNull String name;
    private final @NonNull Map<@NonNull String,@NonNull UriPathMapNode<T>> children;
    /**
     * Kept next to values so the rebinding error can name the service already bound.
     */
    private final @NonNull Map<@NonNull HttpMethod,T> services;
    /**
     * All methods from one set call share a single UriPathService instance.
     */
    private final @NonNull Map<@NonNull HttpMethod,UriPathService<T>> values;

    /**
     * varName, varNode and multiPart together describe this node's single variable edge; varName
     * is null when there is none.
     */
    private @Nullable String varName;
    private @Nullable UriPathMapNode<T> varNode;
    private boolean multiPart = false;

    UriPathMapNode(@NonNull String name) {
        this.name = name;
        services = new HashMap<>(0);
        values = new HashMap<>(0);
        children = new HashMap<>(0);
    }

    static class UriPathService<T> {
        public final @NonNull Collection<@NonNull HttpMethod> methods;
        final @NonNull T service;
        public final @NonNull List<@NonNull String> varNames;

        public UriPathService(@NonNull Collection<@NonNull HttpMethod> methods, @NonNull T service, @NonNull List<@NonNull String> varNames) {
            this.methods = methods;
            this.service = service;
            this.varNames = varNames;
        }
    }

    /**
     * Throws when any of the given methods is already bound on this node, so one path and method
     * pair maps to one service.
     */
    public void set(@NonNull T service, @NonNull Collection<@NonNull HttpMethod> methods, @NonNull List<@NonNull String> varNames) {
        var value = new UriPathService<>(methods,service,varNames);
        for (var method : methods) {
            @Nullable T oldService = services.get(method);
            @Nullable UriPathService<T> oldValue = values.get(method);
            if (oldService != null || oldValue != null) {
                throw new IllegalStateException("Cannot rebind service from " + oldService + " to " + service);
            }

            services.put(method,service);
            values.put(method,value);
        }
    }

    @Override
    @SideEffectFree
    public @NonNull String toString() {
        return name;
    }

    /**
     * Exact, case-sensitive lookup by segment text; null means no literal child.
     */
    public @Nullable UriPathMapNode<T> tryGetLiteralNode(@NonNull String name) {
        return children.get(name);
    }

    public boolean hasValue(@NonNull HttpMethod method) {
        return values.containsKey(method);
    }

    public @NonNull UriPathService<T> value(@NonNull HttpMethod method) {
        return CommonUtil.asNonNull(values.get(method));
    }

    public boolean hasSinglePartVar() {
        return varName != null && !multiPart;
    }

    public boolean hasMultiPartVar() {
        return varName != null && multiPart;
    }

    @NonNull String varName() {
        return CommonUtil.asNonNull(varName);
    }

    @NonNull UriPathMapNode<T> varNode() {
        return CommonUtil.asNonNull(varNode);
    }

    /**
     * Because names are p1, p2, … by position, templates that reach this node at the same variable
     * depth pass the same name and share the child node. A different name, or a multi-segment
     * variable already bound here, means a conflicting template and throws.
     */
    @NonNull UriPathMapNode<T>  addSinglePartVar(@NonNull String varName) {

        if (this.varName == null) {
            this.varName = varName;
            return varNode = new UriPathMapNode<>("SVar["+varName+"]");
        }
        if (this.varName.equals(varName) && !multiPart) {
            return varNode();
        }
        throw new IllegalStateException("Cannot rebind varName from " + this.varName + " to " + varName);
    }

    /**
     * Throws whenever this node already has any variable child, single or multi. So a second
     * template with a multi-segment variable at the same place cannot be added, even for other
     * methods.
     */
    @NonNull UriPathMapNode<T> addMultiPartVar(@NonNull String varName) {
        if (varNode == null) {
            multiPart = true;
            this.varName = varName;
            return varNode = new UriPathMapNode<>("MVar["+varName+"]");
        }
        throw new IllegalStateException("Cannot rebind varName from " + varNode + " to " + varName);
    }

    /**
     * Returns the existing child for this segment or creates and stores a new one.
     */
    @NonNull UriPathMapNode<T> addLiteral(@NonNull String name) {
        var node = children.get(name);
        if (node != null) {
            return node;
        }
        var newNode = new UriPathMapNode<T>("Node["+name+"]");
        children.put(name,newNode);
        return newNode;
    }
}
