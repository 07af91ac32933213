// Stand-in for Forge's PlayerNegotiationEvent, posted by the stand-in login listener.
package net.minecraftforge.event.entity.player;

import net.minecraft.network.Connection;
import net.neoforged.bus.api.Event;

public class PlayerNegotiationEvent extends Event {

    private final Connection connection;

    public PlayerNegotiationEvent(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }
}
