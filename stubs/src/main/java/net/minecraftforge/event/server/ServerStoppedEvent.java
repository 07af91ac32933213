// Stand-in for Forge's ServerStoppedEvent, posted by the stand-in server once it has stopped.
package net.minecraftforge.event.server;

import net.neoforged.bus.api.Event;

public class ServerStoppedEvent extends Event {
}
