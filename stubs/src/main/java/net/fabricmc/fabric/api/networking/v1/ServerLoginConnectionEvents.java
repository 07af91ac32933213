// Stand-in for Fabric API's ServerLoginConnectionEvents: QUERY_START, fired by the stand-in
// login listener. The packet sender and login synchronizer are not stood in for.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

public final class ServerLoginConnectionEvents {

    public static final Event<QueryStart> QUERY_START = new Event<>(listeners -> (handler, server, sender, synchronizer) -> {
        for (QueryStart listener : listeners) {
            listener.onLoginStart(handler, server, sender, synchronizer);
        }
    });

    private ServerLoginConnectionEvents() {
    }

    @FunctionalInterface
    public interface QueryStart {
        void onLoginStart(ServerLoginPacketListenerImpl handler, MinecraftServer server, Object sender, Object synchronizer);
    }
}
