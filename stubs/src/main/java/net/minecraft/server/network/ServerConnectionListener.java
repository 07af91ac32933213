// Stand-in for Minecraft's ServerConnectionListener: binds the TCP listener with a real Netty
// ServerBootstrap whose child handler puts a line codec and a Connection on each channel.
package net.minecraft.server.network;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;

public class ServerConnectionListener {

    private final MinecraftServer server;
    private final EventLoopGroup group = new NioEventLoopGroup();
    private final List<ChannelFuture> channels = new ArrayList<>();

    public ServerConnectionListener(MinecraftServer server) {
        this.server = server;
    }

    public void startTcpServerListener(InetAddress address, int port) {
        channels.add(new ServerBootstrap()
                .group(group)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel channel) {
                        // Lines of UTF-8 text travel here, where Minecraft frames length-prefixed
                        // binary packets with its own decoders and a read timeout.
                        channel.pipeline().addLast(
                                new LineBasedFrameDecoder(1024),
                                new StringDecoder(StandardCharsets.UTF_8),
                                new StringEncoder(StandardCharsets.UTF_8),
                                new Connection(server));
                    }
                })
                .localAddress(address, port)
                .bind()
                .syncUninterruptibly());
    }

    public void stop() {
        for (ChannelFuture channel : channels) {
            channel.channel().close().syncUninterruptibly();
        }
        group.shutdownGracefully().syncUninterruptibly();
    }
}
