package net.melsanex.packetward.mixin;

import io.netty.channel.ChannelHandler;

import net.melsanex.packetward.net.GatedChannelInitializer;
import net.minecraft.server.network.ServerConnectionListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(ServerConnectionListener.class)
public abstract class ServerConnectionListenerMixin {

    /**
     * The server's own child handler is handed to the gate, which adds it to a channel only once
     * the connection is allowed.
     */
    @ModifyArg(
            method = "startTcpServerListener",
            at = @At(value = "INVOKE", target = "Lio/netty/bootstrap/ServerBootstrap;childHandler(Lio/netty/channel/ChannelHandler;)Lio/netty/bootstrap/ServerBootstrap;", remap = false),
            remap = false)
    private ChannelHandler packetward$gateChildHandler(ChannelHandler handler) {
        return GatedChannelInitializer.wrap(handler);
    }
}
