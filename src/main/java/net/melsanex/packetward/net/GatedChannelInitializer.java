/*
 * Wraps the server's channel initializer so each new connection is gated before any game handler
 * sees it. Reading is switched off, and the remote address (or, from a trusted proxy, the PROXY
 * header's source) goes to PacketWard.check, with the result applied on the event loop. An
 * allowed, still-active channel then gets the wrapped handler, a replayed active event and any
 * bytes left after the header.
 */
package net.melsanex.packetward.net;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.CompletableFuture;

import net.melsanex.packetward.PacketWard;
import net.melsanex.packetward.config.ProxyProtocolMode;
import net.melsanex.packetward.gate.ConnectionGate;
import net.melsanex.packetward.gate.GateDecision;

public final class GatedChannelInitializer extends ChannelInitializer<Channel> {

    /**
     * Set once this early gate allows a channel; FallbackConnectionGate then skips it.
     */
    public static final AttributeKey<Boolean> EARLY_GATE_COMPLETE =
            AttributeKey.valueOf("packetward.early_gate_complete");
    /**
     * Claimed with setIfAbsent by FallbackConnectionGate, so its check starts at most once per
     * channel.
     */
    public static final AttributeKey<Boolean> FALLBACK_GATE_STARTED =
            AttributeKey.valueOf("packetward.fallback_gate_started");

    private final ChannelHandler original;

    private GatedChannelInitializer(ChannelHandler original) {
        this.original = original;
    }

    /**
     * An already-wrapped handler is returned unchanged, so wrapping twice never gates a channel
     * twice.
     */
    public static ChannelHandler wrap(ChannelHandler original) {
        return original instanceof GatedChannelInitializer
                ? original
                : new GatedChannelInitializer(original);
    }

    @Override
    protected void initChannel(Channel channel) {
        channel.config().setAutoRead(false);
        PacketWard.earlyHookSeen();

        InetAddress directAddress = remoteAddress(channel);
        ConnectionGate gate = PacketWard.getGate();
        if (gate == null || directAddress == null) {
            // Without a gate or an internet address the channel is let through unchecked. finish
            // runs after registration has fired the channel's active event, as it does below.
            channel.eventLoop().execute(() -> finish(channel, GateDecision.ALLOW, null));
            return;
        }

        // Only a trusted proxy under REQUIRED_FROM_TRUSTED must send a header; every other peer is
        // checked by its direct address.
        boolean needsProxyHeader = gate.getConfig().getProxyProtocolMode() == ProxyProtocolMode.REQUIRED_FROM_TRUSTED
                && gate.getConfig().isTrustedProxy(directAddress);
        if (!needsProxyHeader) {
            beginGate(channel, directAddress, null);
            return;
        }

        channel.pipeline().addLast("packetward_proxy_protocol", new ProxyProtocolDecoder(new ProxyProtocolDecoder.Listener() {
            @Override
            public void accepted(InetAddress sourceAddress, ByteBuf remainingBytes) {
                // The header's source address, not the proxy's, is checked, and the leftover bytes
                // travel with it to finish.
                beginGate(channel, sourceAddress, remainingBytes);
            }
        }));
        // With auto-read off, this read is needed for the header bytes to reach the decoder.
        channel.read();
    }

    private void beginGate(Channel channel,
                           InetAddress sourceAddress,
                           ByteBuf remainingBytes) {
        CompletableFuture<GateDecision> result;
        try {
            // A synchronous throw from check is handled like a failed future, still deferred to
            // the event loop.
            result = PacketWard.check(sourceAddress);
        } catch (Throwable ignored) {
            channel.eventLoop().execute(() -> finish(channel, PacketWard.unexpectedFailureDecision(), remainingBytes));
            return;
        }

        result.whenComplete((decision, failure) -> channel.eventLoop().execute(new Runnable() {
            @Override
            public void run() {
                GateDecision effectiveDecision = failure == null && decision != null
                        ? decision
                        : PacketWard.unexpectedFailureDecision();
                finish(channel, effectiveDecision, remainingBytes);
            }
        }));
    }

    /**
     * remainingBytes is owned here: it is released when the channel is gone, denied or fails to
     * set up, and otherwise handed on by fireChannelRead.
     */
    private void finish(Channel channel, GateDecision decision, ByteBuf remainingBytes) {
        if (!channel.isActive()) {
            ReferenceCountUtil.safeRelease(remainingBytes);
            return;
        }
        if (decision == GateDecision.DENY) {
            ReferenceCountUtil.safeRelease(remainingBytes);
            channel.close();
            return;
        }

        try {
            // Marked before the wrapped handler is added, so any later fallback check on this
            // channel returns early.
            channel.attr(EARLY_GATE_COMPLETE).set(Boolean.TRUE);
            channel.pipeline().addLast(original);
            // Handlers added now missed the channel's original active event, so it is fired again.
            channel.pipeline().fireChannelActive();
            if (remainingBytes != null) {
                channel.pipeline().fireChannelRead(remainingBytes);
                channel.pipeline().fireChannelReadComplete();
            }
            // Reading resumes only after the replay, so new data follows the leftover header bytes
            // in order.
            channel.config().setAutoRead(true);
            channel.read();
        } catch (Throwable ignored) {
            ReferenceCountUtil.safeRelease(remainingBytes);
            channel.close();
        }
    }

    /**
     * Null for any non-IP remote address, which sends the channel through unchecked in
     * initChannel.
     */
    private static InetAddress remoteAddress(Channel channel) {
        SocketAddress remoteAddress = channel.remoteAddress();
        return remoteAddress instanceof InetSocketAddress socketAddress ? socketAddress.getAddress() : null;
    }
}
