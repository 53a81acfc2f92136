// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStartedEvent: the server is up.
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

public class ServerStartedEvent extends Event {
}
