// Stand-in for Minecraft's net.minecraft.network.Connection: the last handler on a client's
// channel. It keeps the channel in a field, hands the first line (the login) to a login
// listener and echoes every later line.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.net.SocketAddress;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

public class Connection extends SimpleChannelInboundHandler<String> {

    private final MinecraftServer server;
    private Channel channel;
    private boolean loginStarted;

    public Connection(MinecraftServer server) {
        this.server = server;
    }

    @Override
    public void channelActive(ChannelHandlerContext context) {
        channel = context.channel();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext context, String line) {
        if (loginStarted) {
            send(line);
            return;
        }
        loginStarted = true;
        new ServerLoginPacketListenerImpl(this, server).handleHello(line);
    }

    public SocketAddress getRemoteAddress() {
        return channel == null ? null : channel.remoteAddress();
    }

    public void send(String line) {
        channel.writeAndFlush(line + "\n");
    }
}
