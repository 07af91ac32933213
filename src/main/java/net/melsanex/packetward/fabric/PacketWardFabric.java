/*
 * Wires the mod into a Fabric dedicated server: it initializes at startup, runs a gate check on
 * each login's query phase, and shuts down once the server stops.
 */
package net.melsanex.packetward.fabric;

import net.melsanex.packetward.PacketWard;
import net.melsanex.packetward.net.FallbackConnectionGate;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerLoginConnectionEvents;

public final class PacketWardFabric implements DedicatedServerModInitializer {

    @Override
    public void onInitializeServer() {
        PacketWard.init();
        // Only the login handler reaches the check; the server, packet sender and synchronizer are
        // ignored.
        ServerLoginConnectionEvents.QUERY_START.register((handler, server, sender, synchronizer) -> FallbackConnectionGate.check(handler));

        ServerLifecycleEvents.SERVER_STOPPED.register(server -> PacketWard.shutdown());
    }
}
