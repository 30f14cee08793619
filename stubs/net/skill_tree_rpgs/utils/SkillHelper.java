// Stand-in for Skill Tree's SkillHelper: the editable list of skill categories its reset covers.
package net.skill_tree_rpgs.utils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class SkillHelper {
    /** Categories a skill reset clears; starts with Skill Tree's own class and weapon tabs. */
    public static final List<ResourceLocation> RESET_CATEGORIES = new ArrayList<>(List.of(
            ResourceLocation.fromNamespaceAndPath("skill_tree_rpgs", "class_skills"),
            ResourceLocation.fromNamespaceAndPath("skill_tree_rpgs", "weapon_skills")
    ));

    private SkillHelper() {
    }
}
