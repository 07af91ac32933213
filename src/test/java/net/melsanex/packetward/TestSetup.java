package net.melsanex.packetward;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.network.Connection;

/**
 * The tests run in target/, and the radar is looked for on this machine, where nothing answers:
 * a public address that is looked up follows unavailablePolicy.
 */
public final class TestSetup
{
    public static final Path CONFIG_FILE = Path.of("config", "packetward.json5");

    private TestSetup()
    {
    }

    public static void writeConfig(String settings) throws IOException
    {
        Files.createDirectories(CONFIG_FILE.getParent());
        Files.writeString(CONFIG_FILE, "{ " + settings + " }");
    }

    /**
     * A Connection on an embedded channel whose peer is a public address. One failed lookup first
     * puts the started gate's radar client in backoff, so that the gate then decides at once, on
     * the test's thread, by unavailablePolicy.
     */
    public static EmbeddedChannel channelFromPublicAddress() throws UnknownHostException
    {
        InetAddress address = InetAddress.getByName("198.51.100.20");
        PacketWard.check(address).join();
        return new EmbeddedChannel(new Connection(null))
        {
            @Override
            protected SocketAddress remoteAddress0()
            {
                return new InetSocketAddress(address, 25565);
            }
        };
    }
}
