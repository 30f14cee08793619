// Stand-in for Minecraft's ResourceManager: looks files up by id across the loaded packs.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** The top-most pack's copy of the file, if any pack has it. */
    Optional<Resource> getResource(ResourceLocation location);

    /** Every pack's copy of the file, bottom pack first. */
    List<Resource> getResourceStack(ResourceLocation location);

    Set<String> getNamespaces();

}
