// Stand-in for Pufferfish's skills DisposeContext: the server a parsed config is released on.
package net.puffish.skillsmod.util;

import net.minecraft.server.MinecraftServer;

public class DisposeContext {
    private final MinecraftServer server;

    public DisposeContext(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
