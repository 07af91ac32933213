/*
 * Hooks the mod into Forge on dedicated servers only: the constructor runs PacketWard.init, then
 * registers static listeners that pass each player negotiation's connection to
 * FallbackConnectionGate and call PacketWard.shutdown once the server stops.
 */
package net.melsanex.packetward.forge;

import net.melsanex.packetward.PacketWard;
import net.melsanex.packetward.net.FallbackConnectionGate;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerNegotiationEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod("packetward")
public final class PacketWardForge {

    public PacketWardForge() {
        // On other dists the constructor returns early, so init never runs and no listener is
        // registered.
        if (FMLEnvironment.dist != Dist.DEDICATED_SERVER)
            return;

        // Runs before registration, so no negotiation is handled before init.
        PacketWard.init();
        MinecraftForge.EVENT_BUS.addListener(PacketWardForge::onPlayerNegotiation);
        MinecraftForge.EVENT_BUS.addListener(PacketWardForge::onServerStopped);
    }

    private static void onPlayerNegotiation(PlayerNegotiationEvent event) {
        FallbackConnectionGate.checkConnection(event.getConnection());
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        PacketWard.shutdown();
    }
}
