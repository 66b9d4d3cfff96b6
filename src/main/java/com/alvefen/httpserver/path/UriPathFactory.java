/*
 * Turns a path string, or the path component of a URI, into a UriPath. It splits the string on "/"
 * and then URL-decodes each segment. The two enum strategies differ only in how they treat the
 * first segment. absolute drops the empty segment left by a leading slash. relative does the same,
 * or puts "." in front of a multi-segment path that does not already start with it.
 */
package com.alvefen.httpserver.path;

import com.alvefen.core.util.WebUtil;

import java.net.URI;

import org.checkerframework.checker.nullness.qual.NonNull;

@FunctionalInterface
public interface UriPathFactory {
    default @NonNull UriPath parse(@NonNull URI uri) {
        return parse(uri.getRawPath());
    }

    @NonNull UriPath parse(@NonNull String path);

    enum StandardUriPathFactory implements UriPathFactory {
        absolute() {
            @Override
            public @NonNull UriPath parse(@NonNull String path) {
                // The string is split before decoding, so encoded characters can never create new
                // segment boundaries. String.split drops trailing empty strings, so "/" yields an
                // empty array and "/a/" yields ["", "a"].
                @NonNull String[] parts = urlDecode(path.split("/"));
                if (parts.length > 0 && parts[0].isEmpty()) {
                    // For example, "/a/b" splits into ["", "a", "b"], so the view starts at index
                    // 1 with length 2.
                    return new UriPath(parts,1,parts.length-1);
                }
                return new UriPath(parts,0,parts.length);
            }
        },

        relative() {
            @Override
            public @NonNull UriPath parse(@NonNull String path) {
                @NonNull String[] parts = urlDecode(path.split("/"));
                // A single segment such as "a" is kept as is; only paths with two or more segments
                // are changed.
                if (parts.length > 1) {
                    if (parts[0].isEmpty()) {
                        return new UriPath(parts,1,parts.length-1);
                    }
                    if (!".".equals(parts[0])) {
                        // For example, "a/b" becomes [".", "a", "b"], so a bare relative path gets
                        // an explicit current-directory prefix.
                        var newParts = new String[parts.length+1];
                        System.arraycopy(parts,0,newParts,1,parts.length);
                        newParts[0] = ".";
                        return new UriPath(newParts,0,newParts.length);
                    }
                }
                return new UriPath(parts,0,parts.length);
            }
        },
        ;

        private static @NonNull String @NonNull [] urlDecode(
                @NonNull String @NonNull [] rawParts) {
            @NonNull String @NonNull [] parts = new @NonNull String[rawParts.length];

            for(int idx = 0; idx < rawParts.length; ++idx) {
                parts[idx] = WebUtil.urlDecode(rawParts[idx]);
            }

            return parts;
        }
    }


}
