/*
 * Runs a real Netty server on loopback whose child initializer is wrapped by
 * GatedChannelInitializer, and talks to it over plain sockets. The inner initializer counts each
 * time it is installed, and its handler counts channelActive events and queues every decoded line,
 * so a test can tell whether a connection got through, whether bytes sent before the decision were
 * replayed, and whether the server saw the connection start once. The gate comes from
 * PacketWard.init with a config written just before; the after-each step clears it before the
 * server and event loop close.
 */
package net.melsanex.packetward.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.melsanex.packetward.PacketWard;
import net.melsanex.packetward.TestSetup;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A real Netty server on 127.0.0.1 whose child handler goes through GatedChannelInitializer.wrap,
 * as the mixin passes it.
 */
class EarlyGateTest {

    /**
     * One thread serves as both accept and child loop for this small server.
     */
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    /**
     * Filled on the event loop and polled with a timeout by the test thread.
     */
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /**
     * Atomic because the event loop writes these and the test thread reads them.
     */
    private final AtomicInteger serverHandlersAdded = new AtomicInteger();
    private final AtomicInteger serverActiveEvents = new AtomicInteger();
    private Channel server;

    @BeforeEach
    void listen() {
        ChannelHandler serverHandler = new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel channel) {
                serverHandlersAdded.incrementAndGet();
                // Lines longer than 256 bytes fail to decode, far above anything sent here.
                channel.pipeline().addLast(new LineBasedFrameDecoder(256), new StringDecoder(StandardCharsets.UTF_8),
                        new SimpleChannelInboundHandler<String>() {
                            @Override
                            public void channelActive(ChannelHandlerContext context) {
                                serverActiveEvents.incrementAndGet();
                            }

                            @Override
                            protected void channelRead0(ChannelHandlerContext context, String line) {
                                lines.add(line);
                            }
                        });
            }
        };
        // Binding to port 0 takes a free port; send reads the actual port back from the server
        // channel.
        server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(GatedChannelInitializer.wrap(serverHandler))
                .bind(InetAddress.getLoopbackAddress(), 0).syncUninterruptibly().channel();
    }

    @AfterEach
    void close() {
        PacketWard.shutdown();
        server.close().syncUninterruptibly();
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
    }

    private Socket send(String text) throws IOException {
        Socket client = new Socket();
        client.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), ((InetSocketAddress) server.localAddress()).getPort()));
        // Bounds each read at five seconds, so the end-of-stream check cannot hang when the server
        // leaves a socket open.
        client.setSoTimeout(5000);
        OutputStream out = client.getOutputStream();
        out.write(text.getBytes(StandardCharsets.US_ASCII));
        out.flush();
        return client;
    }

    @Test
    void allowedClientReachesTheServerWithNothingLost() throws Exception {
        TestSetup.writeConfig("blockLevel: 4");
        PacketWard.init();
        try (Socket client = send("first\nsecond\n")) {
            // Both lines arrive in order, so bytes that came in before the gate decided are not
            // lost.
            assertEquals("first", lines.poll(5, TimeUnit.SECONDS));
            assertEquals("second", lines.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void withoutAGateTheServerSeesOneActiveEvent() throws Exception {
        try (Socket client = send("first\n")) {
            assertEquals("first", lines.poll(5, TimeUnit.SECONDS));
        }
        // One activation shows the wrapper did not deliver channelActive to the server's handler a
        // second time.
        assertEquals(1, serverActiveEvents.get());
    }

    @Test
    void proxiedSourceIsTheAddressChecked() throws Exception {
        // Loopback is trusted, so every connection from it must start with a PROXY header, and the
        // address inside the header is the one judged.
        TestSetup.writeConfig("proxyProtocol: \"REQUIRED_FROM_TRUSTED\", trustedProxyCidrs: [\"127.0.0.0/8\"], unavailablePolicy: \"DENY\"");
        PacketWard.init();

        // A public source is looked up, the radar can't be reached, and the policy denies it.
        try (Socket denied = send("PROXY TCP4 203.0.113.7 127.0.0.1 50000 25565\r\nhello\n")) {
            // Reading -1 means the server closed the socket without sending anything.
            assertEquals(-1, denied.getInputStream().read());
        }
        // The denied connection never had the server's handler installed.
        assertEquals(0, serverHandlersAdded.get());

        // A private source passes without a lookup, and the bytes after the header are replayed.
        try (Socket allowed = send("PROXY TCP4 10.0.0.5 127.0.0.1 50000 25565\r\nhello\n")) {
            assertEquals("hello", lines.poll(5, TimeUnit.SECONDS));
        }
        assertEquals(1, serverHandlersAdded.get());
        // Nothing else is queued, so the PROXY header line itself never reached the server's
        // decoder.
        assertNull(lines.poll());
    }
}
