/*
 * Brackets each SkillsMod loadModConfig call with ClassBranchHook.onLoadStart on entry and
 * onLoadEnd on normal return. If loadModConfig throws, the RETURN injection does not run, so
 * onLoadEnd is not called for that load.
 */
package com.selberio.blightcaller.mixin.skills;

import com.selberio.blightcaller.compat.skilltree.ClassBranchHook;

import net.minecraft.server.MinecraftServer;
import net.puffish.skillsmod.SkillsMod;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Tells {@link ClassBranchHook} when a SkillsMod config load starts and ends. */
@Mixin(value = SkillsMod.class, remap = false)
public abstract class SkillsModMixin {
    @Inject(method = "loadModConfig", at = @At("HEAD"), require = 1)
    private void blightcaller$loadStart(MinecraftServer server, CallbackInfo ci) {
        ClassBranchHook.onLoadStart();
    }

    @Inject(method = "loadModConfig", at = @At("RETURN"), require = 1)
    private void blightcaller$loadEnd(MinecraftServer server, CallbackInfo ci) {
        ClassBranchHook.onLoadEnd();
    }
}
