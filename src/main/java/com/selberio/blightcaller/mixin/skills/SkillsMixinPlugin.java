package com.selberio.blightcaller.mixin.skills;

import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.LoadingModList;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Applies the SkillsMod mixins only when SkillsMod is present in the loading mod list, and
 * records in a system property under {@link #APPLIED} each mixin once it has been applied, so
 * {@link #hooksReady()} can tell whether all hooks are live.
 */
public class SkillsMixinPlugin implements IMixinConfigPlugin {
    /** Simple class names of every hook the filter depends on. */
    private static final Set<String> HOOKS = Set.of(
            "ConfigReaderMixin",
            "PackConfigReaderMixin",
            "PackConfigReaderAccessor",
            "SkillsModMixin"
    );
    /**
     * Each applied mixin sets APPLIED plus its simple name, for example
     * "blightcaller.skills.mixin.applied.SkillsModMixin" = "true". System properties are shared
     * across the whole JVM.
     */
    private static final String APPLIED = "blightcaller.skills.mixin.applied.";
    private boolean present;

    /** Whether every hook was applied. */
    public static boolean hooksReady() {
        // Boolean.getBoolean is true only for the value "true", ignoring case. One unapplied hook
        // makes this false.
        return HOOKS.stream().allMatch(name -> Boolean.getBoolean(APPLIED + name));
    }

    @Override
    public void onLoad(String mixinPackage) {
        LoadingModList mods = LoadingModList.get();
        // The mod list may be null this early. In that case no mixin of this config applies.
        present = mods != null && mods.getModFileById("puffish_skills") != null;
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // This returns the same answer for every mixin in this config.
        return present;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        // Records the text after the last dot, matching the HOOKS entries. Mixins not listed in
        // HOOKS are recorded too but ignored.
        System.setProperty(
                APPLIED + mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1),
                "true"
        );
    }
}
