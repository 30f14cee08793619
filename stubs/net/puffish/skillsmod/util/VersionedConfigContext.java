// Stand-in for Pufferfish's skills VersionedConfigContext: a ConfigContext that also carries the config format version.
package net.puffish.skillsmod.util;

import net.minecraft.server.MinecraftServer;
import net.puffish.skillsmod.api.config.ConfigContext;

public class VersionedConfigContext implements ConfigContext {
    private final ConfigContext parent;
    private final int version;

    public VersionedConfigContext(ConfigContext parent, int version) {
        this.parent = parent;
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public MinecraftServer getServer() {
        return parent.getServer();
    }

    @Override
    public void emitWarning(String message) {
        parent.emitWarning(message);
    }
}
