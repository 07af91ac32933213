/*
 * Hooks PacketWard into the NeoForge loader: the constructor starts it before registering two
 * event-bus listeners, so neither can fire before init. Player negotiation feeds the connection to
 * the fallback gate, and server stop calls shutdown.
 */
package net.melsanex.packetward.neoforge;

import net.melsanex.packetward.PacketWard;
import net.melsanex.packetward.net.FallbackConnectionGate;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerNegotiationEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@Mod("packetward")
public final class PacketWardNeoForge {

    public PacketWardNeoForge() {
        PacketWard.init();
        NeoForge.EVENT_BUS.addListener(PacketWardNeoForge::onPlayerNegotiation);
        NeoForge.EVENT_BUS.addListener(PacketWardNeoForge::onServerStopped);
    }

    private static void onPlayerNegotiation(PlayerNegotiationEvent event) {
        // Runs for every negotiating player; the gate itself returns early for channels the early
        // hook already let through.
        FallbackConnectionGate.checkConnection(event.getConnection());
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        PacketWard.shutdown();
    }
}
