/*
 * Starts each of the three loader entry classes as its loader would, then drives it only through
 * that loader's own event hooks. The config written before each test sets unavailablePolicy to
 * DENY, and TestSetup's channel has already put the radar client in backoff, so a login event must
 * end with the channel closed once queued tasks run. Each test then fires the loader's
 * server-stopped event and expects the static gate to be gone. The after-each step clears the gate
 * again and restores the dedicated-server dist that the Forge test switches.
 */
package net.melsanex.packetward;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.netty.channel.embedded.EmbeddedChannel;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerLoginConnectionEvents;
import net.melsanex.packetward.fabric.PacketWardFabric;
import net.melsanex.packetward.forge.PacketWardForge;
import net.melsanex.packetward.neoforge.PacketWardNeoForge;
import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each entry class as its loader starts it: the gate is built, a login from a listed-or-unknown
 * public address reaches it (and is closed, since the radar can't be reached and the policy
 * denies), and the stop event shuts it down.
 */
class LoaderStartTest
{
    @BeforeEach
    void denyWhenTheRadarIsUnavailable() throws Exception
    {
        // Written before the entry class runs init, so the gate it builds reads DENY; with ALLOW
        // the logins below would leave their channels open.
        TestSetup.writeConfig("unavailablePolicy: \"DENY\"");
    }

    @AfterEach
    void shutdown()
    {
        PacketWard.shutdown();
        // The Forge test sets CLIENT partway through; putting DEDICATED_SERVER back here keeps a
        // failed assertion there from leaving a client dist for later tests.
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
    }

    private static Connection connection(EmbeddedChannel channel)
    {
        // TestSetup adds the Connection to the embedded pipeline as a handler, so it is found by
        // its class.
        return channel.pipeline().get(Connection.class);
    }

    @Test
    void fabric() throws Exception
    {
        new PacketWardFabric().onInitializeServer();
        assertNotNull(PacketWard.getGate());

        EmbeddedChannel channel = TestSetup.channelFromPublicAddress();
        // Only the Connection is real here; the listener's server and the event's other arguments
        // are passed as null.
        ServerLoginConnectionEvents.QUERY_START.invoker().onLoginStart(new ServerLoginPacketListenerImpl(connection(channel), null), null, null, null);
        // Runs the embedded loop's queued tasks before the assertion, so a close scheduled there
        // has taken effect.
        channel.runPendingTasks();
        assertFalse(channel.isOpen());

        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(null);
        assertNull(PacketWard.getGate());
    }

    @Test
    void forge() throws Exception
    {
        // Under a client dist the constructor is expected to build no gate, so the next assertion
        // wants null.
        FMLEnvironment.dist = Dist.CLIENT;
        new PacketWardForge();
        assertNull(PacketWard.getGate());

        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        // Same constructor again, now as a dedicated server, which must start the gate.
        new PacketWardForge();
        assertNotNull(PacketWard.getGate());

        EmbeddedChannel channel = TestSetup.channelFromPublicAddress();
        // The Forge negotiation event is posted with the channel's Connection, the same path a
        // real login takes on this loader.
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerNegotiationEvent(connection(channel)));
        channel.runPendingTasks();
        assertFalse(channel.isOpen());

        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.server.ServerStoppedEvent());
        assertNull(PacketWard.getGate());
    }

    @Test
    void neoForge() throws Exception
    {
        new PacketWardNeoForge();
        assertNotNull(PacketWard.getGate());

        EmbeddedChannel channel = TestSetup.channelFromPublicAddress();
        // NeoForge posts its own PlayerNegotiationEvent type on its own bus, so this test cannot
        // share the Forge event.
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerNegotiationEvent(connection(channel)));
        channel.runPendingTasks();
        assertFalse(channel.isOpen());

        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.server.ServerStoppedEvent());
        assertNull(PacketWard.getGate());
    }
}
