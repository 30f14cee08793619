/*
 * Runs at the start of SkillsMod's readCategories so that ClassBranchHook can remove category ids
 * from a pack before they are parsed. When the hook returns a different list, readCategories is
 * called again with that list and its result replaces the original call. The nested call runs this
 * injector again, so it only stops when filterOwnTab hands back the same list instance it was
 * given.
 */
package com.selberio.blightcaller.mixin.skills;

import com.selberio.blightcaller.compat.skilltree.ClassBranchHook;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.puffish.skillsmod.api.config.ConfigContext;
import net.puffish.skillsmod.api.util.Problem;
import net.puffish.skillsmod.api.util.Result;
import net.puffish.skillsmod.config.CategoryConfig;
import net.puffish.skillsmod.config.reader.ConfigReader;
import net.puffish.skillsmod.config.reader.PackConfigReader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets {@link ClassBranchHook} filter the category ids a pack reader is about to read, and reads
 * the filtered list instead when anything was removed.
 */
@Mixin(value = ConfigReader.class, remap = false)
public abstract class ConfigReaderMixin {
    @Inject(method = "readCategories", at = @At("HEAD"), cancellable = true, require = 1)
    private void blightcaller$filterCategories(
            String namespace,
            List<String> ids,
            int ruleCount,
            ConfigContext context,
            CallbackInfoReturnable<Result<Map<ResourceLocation, CategoryConfig>, Problem>> cir
    ) {
        // Nothing is filtered until SkillsMixinPlugin reports every hook applied. Readers other
        // than PackConfigReader are also skipped, because only that type offers the resource
        // manager the filter needs.
        if (!SkillsMixinPlugin.hooksReady() || !((Object) this instanceof PackConfigReader pack)) {
            return;
        }
        List<String> filtered = ClassBranchHook.filterOwnTab(
                ((PackConfigReaderAccessor) pack).blightcaller$getResourceManager(), namespace, ids
        );
        // Only re-read when something was actually withheld.
        if (filtered != ids) {
            // The comparison is by identity, so an equal but newly built list still counts as a
            // change and triggers the re-read.
            cir.setReturnValue(((ConfigReader) (Object) this).readCategories(namespace, filtered, ruleCount, context));
        }
    }
}
