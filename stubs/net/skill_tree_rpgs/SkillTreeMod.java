// Stand-in for Skill Tree's mod class: unlocked skills whose definitions reward a spell give the player that spell.
package net.skill_tree_rpgs;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.puffish.skillsmod.api.Category;
import net.puffish.skillsmod.api.Skill;
import net.puffish.skillsmod.api.SkillsAPI;
import net.spell_engine.internals.container.SpellContainerSource;

public final class SkillTreeMod {
    /** Reward type of a definition: {"type": "skill_tree_rpgs:spell", "data": {"spell": "<spell id>"}}. */
    public static final String SPELL_REWARD = "skill_tree_rpgs:spell";

    private SkillTreeMod() {
    }

    /** Mod plumbing: registers the unlocked skills as a spell source of Spell Engine. */
    public static void init() {
        SpellContainerSource.addSource("skill_tree_rpgs", player -> player instanceof ServerPlayer server ? spells(server) : List.of());
    }

    /** The spells rewarded by the player's unlocked skills, over every loaded category. */
    public static List<ResourceLocation> spells(ServerPlayer player) {
        List<ResourceLocation> out = new ArrayList<>();
        for (Category category : SkillsAPI.getCategories()) {
            for (Skill skill : category.streamUnlockedSkills(player).toList()) {
                if (skill.getDefinition() == null || !skill.getDefinition().has("rewards")) continue;
                for (JsonElement reward : skill.getDefinition().getAsJsonArray("rewards")) {
                    if (SPELL_REWARD.equals(reward.getAsJsonObject().get("type").getAsString())) {
                        ResourceLocation spell = ResourceLocation.tryParse(
                                reward.getAsJsonObject().getAsJsonObject("data").get("spell").getAsString());
                        if (spell != null) out.add(spell);
                    }
                }
            }
        }
        return out;
    }
}
