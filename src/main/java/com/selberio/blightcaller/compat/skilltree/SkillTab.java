package com.selberio.blightcaller.compat.skilltree;

import com.selberio.blightcaller.Blightcaller;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

/**
 * Mod ids and skill categories used by the Skill Tree integration.
 */
public final class SkillTab {

    /**
     * Also the namespace of the class and weapon categories.
     */
    public static final String SKILL_TREE_MOD = "skill_tree_rpgs";
    public static final String PUFFISH_MOD = "puffish_skills";

    /** The Blightcaller's own category. */
    public static final ResourceLocation BLIGHTCALLER_CATEGORY =
            Blightcaller.id("blightcaller");

    /** Skill Tree's class category. */
    public static final ResourceLocation CLASS_CATEGORY =
            ResourceLocation.fromNamespaceAndPath(SKILL_TREE_MOD, "class_skills");

    /** Skill Tree's weapon category. */
    public static final ResourceLocation WEAPON_CATEGORY =
            ResourceLocation.fromNamespaceAndPath(SKILL_TREE_MOD, "weapon_skills");

    private SkillTab() {
    }

    /** The integration is on only when both mods are there. */
    public static boolean enabled() {
        // If either mod is missing the integration stays off.
        return ModList.get().isLoaded(SKILL_TREE_MOD) && ModList.get().isLoaded(PUFFISH_MOD);
    }
}
