/*
 * Stand-in for the maker's core library: the registry a type may add itself to. The program's
 * types register nothing, so it holds nothing.
 */
package com.alvefen.core.type;

public class TypeSystem {
}
