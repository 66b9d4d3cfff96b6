/*
 * Presents a window of a Netty ByteBuf as a ByteArray without copying on construction. Reads use
 * absolute buffer indices shifted by bufOffset, and each bounded access is checked against bufLen
 * first. Slices share the same ByteBuf, and close releases one reference on it.
 */
package com.alvefen.httpserver.io.netty;

import com.alvefen.core.data.InsufficientDataRemaining;
import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.data.int8.ByteReader;
import com.alvefen.core.data.int8.ByteWriter;
import com.alvefen.core.data.int8.array.ByteArrayReaderImpl;
import com.alvefen.core.data.int8.array.ImmutableByteArray;

import io.netty.buffer.ByteBuf;

import org.checkerframework.checker.index.qual.NonNegative;
import org.checkerframework.checker.nullness.qual.NonNull;

public class NettyByteBufByteArray
        implements ByteArray {

    private final @NonNull ByteBuf byteBuf;
    private final int bufOffset;
    private final int bufLen;

    public NettyByteBufByteArray(@NonNull ByteBuf byteBuf) {
        this.byteBuf = byteBuf;
        this.bufOffset = 0;
        this.bufLen = byteBuf.readableBytes();
    }

    /**
     * The length is clamped to what the buffer holds past offset: with 10 readable bytes, offset 8
     * and len 5 give 2, and offset 12 gives 0 rather than a negative size.
     */
    public NettyByteBufByteArray(@NonNull ByteBuf byteBuf, int offset, int len) {
        this.byteBuf = byteBuf;
        this.bufOffset = offset;
        this.bufLen = Math.max(Math.min(len,byteBuf.readableBytes()-offset),0);
    }

    @Override
    public int size() {
        return bufLen;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * With bufLen 5, offset 3 and len 3 need 6 bytes, so this throws and reports 2 remaining.
     */
    private final void assertCapacity(@NonNegative int offset,@NonNegative int len) {
        if (offset+len > bufLen)
                throw new InsufficientDataRemaining(toString(), offset, len, bufLen-offset);
    }

    public byte get(@NonNegative int offset){
        assertCapacity(offset, 1);
        return byteBuf.getByte(bufOffset+offset);
    }

    public void write(@NonNull ByteWriter out) {
        out.write(toArray());
    }

    public void write(@NonNegative int offset, byte @NonNull [] buffer, @NonNegative int bufferOffset, @NonNegative int len) {
        assertCapacity(offset, len);
        byteBuf.getBytes(bufOffset+offset, buffer, bufferOffset, len);
    }

    @Override
    public @NonNull ImmutableByteArray toStableForm() {
        return new ImmutableByteArray(toArray());
    }

    /**
     * Offsets add up, so slice(2,3) of a view at bufOffset 4 covers buffer indices 6 to 8.
     */
    public @NonNull ByteArray slice(@NonNegative int offset, @NonNegative int len) {
        assertCapacity(offset, len);
        return new NettyByteBufByteArray(byteBuf, bufOffset + offset, len);
    }

    public @NonNull ByteReader openReader() {
        return new ByteArrayReaderImpl(this);
    }

    public void close() {
        byteBuf.release();
    }

}
