// Stand-in for NeoForge's ServerStoppedEvent, posted by the stand-in server once it has stopped.
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

public class ServerStoppedEvent extends Event {
}
