/*
 * Base for text responses that prints through TextPrinterBase and passes the encoded bytes to a
 * subclass's handleWrite. It follows the same lifecycle as the byte writer: flush checks first
 * that the spi is still open. close runs once, flushing first and then, even if that fails,
 * marking the writer closed, releasing subclass resources and closing the spi. Without a MimeType
 * the constructor defaults to plain text.
 */
package com.alvefen.httpserver.io;

import com.alvefen.core.io.CommonMimeType;
import com.alvefen.core.io.MimeType;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinterBase;
import com.alvefen.core.text.writer.TextPrinterStream;
import com.alvefen.httpserver.io.netty.NettyHttpWriterSpi;
import com.alvefen.httpserver.lang.ClientClosedException;

import java.nio.charset.StandardCharsets;

import org.checkerframework.checker.nullness.qual.NonNull;

public abstract class HttpTextWriter
        extends TextPrinterBase
        implements TextPrinterStream {

    protected final @NonNull NettyHttpWriterSpi spi;
    protected final boolean sync;
    protected boolean closed = false;

    public HttpTextWriter(@NonNull ActorContext ctx, @NonNull NettyHttpWriterSpi spi, boolean sync) {
        super(ctx, CommonMimeType.plain);
        this.spi = spi;
        this.sync = sync;
    }

    public HttpTextWriter(@NonNull ActorContext ctx, @NonNull MimeType mimeType, @NonNull NettyHttpWriterSpi spi, boolean sync) {
        super(ctx, mimeType);
        this.spi = spi;
        this.sync = sync;
    }

    public void assertOpen() {
        if (!spi.isOpen())
            throw new ClientClosedException();
    }
    protected abstract void doFlush();


    protected abstract void doClose();

    public final void flush() {
        assertOpen();
        doFlush();
    }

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

    /**
     * Hook for control bytes: the base drops them, so each subclass decides whether they reach the
     * output.
     */
    protected void writeControlChars(byte @NonNull [] data, int offset, int len) {
        // By default, we do nothing
    }

    protected abstract void handleWrite(byte data[], int offset, int len);


    /**
     * Text is encoded as UTF-8 before it reaches handleWrite, so "é" becomes two bytes. The closed
     * check runs only when assertions are enabled.
     */
    protected void writeRaw(@NonNull String chars) {
        assert !closed;
        byte @NonNull [] data = chars.getBytes(StandardCharsets.UTF_8);
        handleWrite(data,0,data.length);
    }

}
