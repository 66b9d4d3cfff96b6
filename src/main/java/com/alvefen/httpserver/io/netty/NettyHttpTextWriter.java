/*
 * Text writer that gathers UTF-8 bytes in a fixed-size ByteBuf and passes them to the spi when the
 * buffer fills, on flush and on close. Lines end with CRLF. Control bytes are dropped unless
 * enableControlChars was called. handleWrite itself does not check that the connection is open;
 * only flush does.
 */
package com.alvefen.httpserver.io.netty;

import com.alvefen.core.io.MimeType;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.httpserver.io.HttpTextWriter;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class NettyHttpTextWriter
        extends HttpTextWriter {

    private final @NonNull ByteBuf buffer;
    private boolean includeControlChars = false;

    /**
     * Both writeNewline and writeEndOfLine emit these two bytes, so every line ending comes out as
     * CR LF whatever the platform.
     */
    private final byte @NonNull [] CRLF = "\r\n".getBytes(StandardCharsets.UTF_8);

    public NettyHttpTextWriter(@NonNull ActorContext ctx, @NonNull MimeType mimeType, @NonNull NettyHttpWriterSpi spi, int bufferSize, boolean sync) {
        super(ctx, mimeType, spi, sync);
        buffer = Unpooled.buffer(bufferSize, bufferSize);
    }

    /**
     * Only switches forwarding on, with no way to switch it back off, and it affects only later
     * writeControlChars calls.
     */
    public void enableControlChars() {
        includeControlChars = true;
    }

    protected void writeNewline() {
        handleWrite(CRLF, 0, CRLF.length);
    }

    protected void writeEndOfLine() {
        handleWrite(CRLF, 0, CRLF.length);
    }

    @Override
    @SideEffectFree
    public String toString() {
        return TextPrinter.forClass(getClass())
                .printKeyValueLine("closed", closed)
                .printKeyValueLine("includeControlChars", includeControlChars)
                .printKeyValueLine("bufferRefCount", buffer.refCnt())
                .printKeyValueLine("open", spi.isOpen())
                .printKeyValueLine("sync", sync)
                .done()
                .toString();
    }

    /**
     * In sync mode the retained buffer is sent and awaited before clear. Otherwise a copy is sent,
     * so the buffer can be reused at once. Unlike the byte writer, no transmitted-byte count is
     * kept.
     */
    @Override
    protected void doFlush() {
        if (buffer.writerIndex() > 0) {
            if (sync) {
                spi.writePayload(buffer.retain()).awaitUninterruptibly();
            } else {
                spi.writePayload(buffer.copy());
            }
            buffer.clear();
        }
    }

    @Override
    protected void doClose() {
        buffer.release();
    }

    @Override
    protected void writeControlChars(byte @NonNull [] data, int offset, int len) {
        if (includeControlChars)
            handleWrite(data,offset,len);
    }

    /**
     * Splits data at the buffer edge and flushes whenever the buffer is full: with bufferSize 4,
     * 10 bytes leave 2 buffered after two flushes. bufferSize must be at least 1, because a
     * zero-size buffer can never make room.
     */
    @Override
    protected void handleWrite(byte @NonNull [] data, int offset, int len) {
        while (len > 0) {
            if (buffer.maxWritableBytes() < 1)
                doFlush();
            int toWrite = Math.min(len,buffer.maxWritableBytes());
            buffer.writeBytes(data, offset, toWrite);
            offset += toWrite;
            len -= toWrite;
        }
    }
}
