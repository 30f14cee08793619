/*
 * Accessor mixin that gives the pack reader's private resourceManager field a getter, which
 * ConfigReaderMixin uses to pass the manager to ClassBranchHook.
 */
package com.selberio.blightcaller.mixin.skills;

import net.minecraft.server.packs.resources.ResourceManager;
import net.puffish.skillsmod.config.reader.PackConfigReader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the pack reader's resource manager. */
@Mixin(value = PackConfigReader.class, remap = false)
public interface PackConfigReaderAccessor {
    @Accessor("resourceManager")
    ResourceManager blightcaller$getResourceManager();
}
