// Stand-in for Minecraft's CommandBuildContext: the registries that command arguments look ids up in.
package net.minecraft.commands;

import net.minecraft.core.RegistryAccess;

public final class CommandBuildContext {
    private final RegistryAccess registries;

    public CommandBuildContext(RegistryAccess registries) {
        this.registries = registries;
    }

    public RegistryAccess registryAccess() {
        return registries;
    }
}
