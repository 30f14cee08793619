// Stand-in for Pufferfish's skills ConfigContext: the server a config is read for, and a sink for warnings.
package net.puffish.skillsmod.api.config;

import net.minecraft.server.MinecraftServer;

public interface ConfigContext {
    MinecraftServer getServer();

    void emitWarning(String message);
}
