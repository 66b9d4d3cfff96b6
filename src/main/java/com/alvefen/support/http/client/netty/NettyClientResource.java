/*
 * Wraps one Netty NIO event loop group in a system resource registered under a fixed key. Each
 * call of the key's factory builds a new instance together with an inner SPI bound to it. The SPI
 * hands back that instance to actors and, on close, shuts its group down.
 */
package com.alvefen.support.http.client.netty;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.system.SystemActorContext;
import com.alvefen.core.system.resource.SystemResourceKey;
import com.alvefen.core.system.resource.SystemResourceSpi;
import com.alvefen.core.type.JavaType;

import io.netty.channel.nio.NioEventLoopGroup;

import java.util.concurrent.TimeUnit;

import org.checkerframework.checker.nullness.qual.NonNull;

public class NettyClientResource {
    public static final @NonNull JavaType<NettyClientResource> type =
            JavaType.forClass(NettyClientResource.class);

    public static final @NonNull SystemResourceKey<NettyClientResource> resourceKey =
            SystemResourceKey.valueOf(
                    new MultiPartName("safeature","netty","resource"),
                    type,(ctx,actor)->new NettyClientResource().new NettyClientResourceSpi());

    /**
     * Created eagerly with the instance. It is package-private so that other classes in this
     * package can reach the group.
     */
    final @NonNull NioEventLoopGroup group = new NioEventLoopGroup();

    private NettyClientResource() {
    }

    private class NettyClientResourceSpi implements SystemResourceSpi<NettyClientResource> {
        @Override
        public @NonNull NettyClientResource resource(@NonNull ActorContext ctx) {
            return NettyClientResource.this;
        }

        public void closeResource(@NonNull SystemActorContext ctx) {
            // A zero quiet period and a 1000 ms timeout. awaitUninterruptibly blocks the closing
            // thread until shutdown completes, even if that thread is interrupted.
            group.shutdownGracefully(0,1000,TimeUnit.MILLISECONDS)
                    .awaitUninterruptibly();
        }
    }
}
