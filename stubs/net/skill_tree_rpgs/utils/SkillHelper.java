// Stand-in for Skill Tree's SkillHelper: the editable list of skill categories its reset covers, and the reset.
package net.skill_tree_rpgs.utils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.puffish.skillsmod.api.Skill;
import net.puffish.skillsmod.api.SkillsAPI;

public final class SkillHelper {
    /** Categories a skill reset clears; starts with Skill Tree's own class and weapon tabs. */
    public static final List<ResourceLocation> RESET_CATEGORIES = new ArrayList<>(List.of(
            ResourceLocation.fromNamespaceAndPath("skill_tree_rpgs", "class_skills"),
            ResourceLocation.fromNamespaceAndPath("skill_tree_rpgs", "weapon_skills")
    ));

    private SkillHelper() {
    }

    /** Locks every unlocked skill of the reset categories (firing the lock events); returns how many. */
    public static int reset(ServerPlayer player) {
        int count = 0;
        for (ResourceLocation id : RESET_CATEGORIES) {
            for (Skill skill : SkillsAPI.getCategory(id).map(c -> c.streamUnlockedSkills(player).toList()).orElse(List.of())) {
                skill.lock(player);
                count++;
            }
        }
        return count;
    }
}
