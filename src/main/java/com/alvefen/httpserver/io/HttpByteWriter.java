/*
 * Adapts an output sink to both OutputStream and ByteWriter. Subclasses supply the buffering
 * writes plus doFlush and doClose, while this base fixes the public flush and close steps. flush
 * first checks that the spi is still open. close runs at most once, and even if the final flush
 * fails it still marks the writer closed and closes the spi.
 */
package com.alvefen.httpserver.io;

import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.httpserver.io.netty.NettyHttpWriterSpi;
import com.alvefen.httpserver.lang.ClientClosedException;

import java.io.OutputStream;

import org.checkerframework.checker.nullness.qual.NonNull;

public abstract class HttpByteWriter
        extends OutputStream
        implements ByteWriter {

    protected final @NonNull NettyHttpWriterSpi spi;
    protected final boolean sync;

    public HttpByteWriter(@NonNull NettyHttpWriterSpi spi, boolean sync) {
        this.spi = spi;
        this.sync = sync;
    }

    private boolean closed = false;

    public boolean isClosed() {
        return closed;
    }

    public abstract void write(byte b);

    /**
     * The cast keeps only the low 8 bits, so write(0x141) emits 0x41.
     */
    @Override
    public final void write(int b) {
        // Route single-int writes through the byte overload
        write((byte)b);
    }

    @Override
    public final void write(byte @NonNull [] b) {
        write(b,0,b.length);
    }

    @Override
    public abstract void write(byte @NonNull [] b, int off, int len);

    @Override
    public final void flush() {
        assertOpen();
        doFlush();
    }

    public void assertOpen() {
        if (!spi.isOpen())
            throw new ClientClosedException();
    }

    protected abstract void doFlush();

    protected abstract void doClose();

    @Override
    public final void close() {
        if (!closed) {
            try {
                doFlush();
            } finally {
                closed = true;
                doClose();
                spi.close();
            }
        }
    }
}
