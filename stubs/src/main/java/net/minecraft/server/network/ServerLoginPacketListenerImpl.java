// Stand-in for Minecraft's login listener: holds the Connection, fires each loader's login event
// when the client's login line arrives, then answers it.
package net.minecraft.server.network;

import net.fabricmc.fabric.api.networking.v1.ServerLoginConnectionEvents;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.neoforged.neoforge.common.NeoForge;

public class ServerLoginPacketListenerImpl {

    private final Connection connection;
    private final MinecraftServer server;

    public ServerLoginPacketListenerImpl(Connection connection, MinecraftServer server) {
        this.connection = connection;
        this.server = server;
    }

    public void handleHello(String name) {
        ServerLoginConnectionEvents.QUERY_START.invoker().onLoginStart(this, server, null, null);
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerNegotiationEvent(connection));
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerNegotiationEvent(connection));
        connection.send("Welcome, " + name);
    }
}
