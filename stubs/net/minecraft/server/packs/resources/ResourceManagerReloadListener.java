// Stand-in for Minecraft's ResourceManagerReloadListener: told when the resources were reloaded.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);
}
