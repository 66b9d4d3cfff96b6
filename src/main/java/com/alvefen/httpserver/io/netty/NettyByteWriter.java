/*
 * Buffers response bytes in a fixed-size heap ByteBuf and hands them to the spi whenever the
 * buffer fills or the writer is flushed or closed. Each public write checks the connection first.
 * The bytesWritten and bytesTransmitted counters feed only toString.
 */
package com.alvefen.httpserver.io.netty;

import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.httpserver.io.HttpByteWriter;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.dataflow.qual.SideEffectFree;

public class NettyByteWriter
        extends HttpByteWriter {

    private final @NonNull ByteBuf buffer;

    private int bytesWritten = 0;
    private int bytesTransmitted = 0;

    /**
     * Capacity and maximum are both bufferSize, so the buffer never grows and maxWritableBytes is
     * the room left. bufferSize must be at least 1 for writes to make progress.
     */
    public NettyByteWriter(@NonNull NettyHttpWriterSpi spi, int bufferSize, boolean sync) {
        super(spi, sync);
        buffer = Unpooled.buffer(bufferSize, bufferSize);
    }

    @Override
    @SideEffectFree
    public String toString() {
        return TextPrinter.forClass(getClass())
                .printKeyValueLine("closed", isClosed())
                .printKeyValueLine("bufferRefCount", buffer.refCnt())
                .printKeyValueLine("open", spi.isOpen())
                .printKeyValueLine("sync", sync)
                .printKeyValueLine("written", bytesWritten)
                .printKeyValueLine("xmit", bytesTransmitted)
                .done()
                .toString();
    }

    @Override
    public void write(byte b) {
        assertOpen();
        if (buffer.maxWritableBytes() < 1)
            doFlush();

        buffer.writeByte(b);
        bytesWritten++;
    }

    @Override
    public void write(byte @NonNull [] b, int off, int len) {
        assertOpen();
        // Writes are split at the buffer's edge: with bufferSize 4, writing 10 bytes fills 4,
        // flushes, fills 4, flushes, and leaves 2 buffered.
        while (len > 0) {
            if (buffer.maxWritableBytes() < 1)
                doFlush();
            int toWrite = Math.min(len,buffer.maxWritableBytes());
            buffer.writeBytes(b, off, toWrite);
            off += toWrite;
            len -= toWrite;
            bytesWritten+=toWrite;
        }
    }

    @Override
    protected void doFlush() {
        if (buffer.writerIndex() > 0) {
            // Sync mode sends the buffer itself, retained so the writer keeps its own reference,
            // and waits for the send before clear reuses it.
            if (sync) {
                spi.writePayload(buffer.retain()).awaitUninterruptibly();
            } else {
                // Async mode sends a copy, so the buffer can be cleared and refilled before the
                // send completes.
                @NonNull ByteBuf copy = buffer.copy();
                bytesTransmitted += copy.writerIndex();
                spi.writePayload(copy);
            }
            buffer.clear();
        }
    }

    @Override
    protected void doClose() {
        buffer.release();
    }
}
