/*
 * Connection-side operations the HTTP writers rely on: an open check, a payload send that returns
 * its ChannelFuture, and close.
 */
package com.alvefen.httpserver.io.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;

import org.checkerframework.checker.nullness.qual.NonNull;

public interface NettyHttpWriterSpi {

    boolean isOpen();

    @NonNull ChannelFuture writePayload(@NonNull ByteBuf payload);

    void close();

}
