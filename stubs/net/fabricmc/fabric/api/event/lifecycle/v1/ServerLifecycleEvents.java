/*
 * Imitates three Fabric API server lifecycle events; the real class has more, such as
 * SERVER_STARTING and SERVER_STOPPING.
 */
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.CloseableResourceManager;

/** Stand-in for the Fabric API server lifecycle events that the mod listens to. */
public final class ServerLifecycleEvents {
    public static final Event<ServerStarted> SERVER_STARTED = new Event<>(listeners -> server -> listeners.forEach(l -> l.onServerStarted(server)));
    public static final Event<ServerStopped> SERVER_STOPPED = new Event<>(listeners -> server -> listeners.forEach(l -> l.onServerStopped(server)));
    public static final Event<EndDataPackReload> END_DATA_PACK_RELOAD = new Event<>(listeners -> (server, resources, success) -> listeners.forEach(l -> l.endDataPackReload(server, resources, success)));

    private ServerLifecycleEvents() {}

    public interface ServerStarted { void onServerStarted(MinecraftServer server); }
    public interface ServerStopped { void onServerStopped(MinecraftServer server); }
    public interface EndDataPackReload { void endDataPackReload(MinecraftServer server, CloseableResourceManager resourceManager, boolean success); }
}
