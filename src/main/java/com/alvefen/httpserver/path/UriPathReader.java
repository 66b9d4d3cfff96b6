/*
 * Walks a UriPath segment by segment using three cursors. next and skip advance the read cursor,
 * and commit marks how far reading is accepted. rollback returns to that mark, and consume hands
 * out the committed segments not yet consumed. The cursors start at zero and are expected to stay
 * ordered as consume ≤ commit ≤ read.
 */
package com.alvefen.httpserver.path;

import java.util.NoSuchElementException;
import java.util.StringJoiner;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

class UriPathReader {
    private final @NonNull UriPath pathKey;
    private final int len;

    private int commitCursor;
    private int readCursor;
    private int consumeCursor;

    UriPathReader(@NonNull UriPath pathKey) {
        this.pathKey = pathKey;
        this.len = pathKey.length();
    }

    public int length() {
        return len;
    }

    public boolean hasNext() {
        return readCursor < len;

    }

    public @NonNull UriPathReader skip() {
        readCursor++;
        return this;
    }


    public @NonNull String peek() {
        return pathKey.get(readCursor);
    }

    public @NonNull String next() {
        return pathKey.get(readCursor++);
    }

    public final @NonNull UriPathReader reset() {
        commitCursor = consumeCursor = readCursor = 0;
        return this;
    }

    public final @NonNull UriPathReader rollback() {
        readCursor = commitCursor;
        return this;
    }

    public final @NonNull UriPathReader commit() {
        commitCursor = readCursor;
        return this;
    }

    /**
     * For example, after two next calls and a commit from the start, this returns a two-segment
     * sub-path and moves the consume mark to 2. A second call with no new commit throws.
     */
    public @NonNull UriPath consume() {
        if (commitCursor > consumeCursor) {
            var subPath = pathKey.subPath(consumeCursor,commitCursor-consumeCursor);
            consumeCursor = commitCursor;
            return subPath;
        }
        throw new NoSuchElementException("PathToConsume["+consumeCursor+","+commitCursor+","+len+"]");
    }

    /**
     * Shows only the segments from the commit mark onward, joined by "/".
     */
    @Override
    @SideEffectFree
    public @NonNull String toString() {
        var sb = new StringJoiner("/");
        for (int idx=commitCursor;idx<len;idx++) {
            sb.add(pathKey.get(idx));
        }
        return sb.toString();
    }
}
