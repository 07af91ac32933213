// Stand-in for Forge's MinecraftForge: its game event bus is the served net.neoforged:bus.
package net.minecraftforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class MinecraftForge {

    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private MinecraftForge() {
    }
}
