// Stand-in for Pufferfish's skills ClientCategoryData: the client's copy of a category and the player's unlocked skills.
package net.puffish.skillsmod.client.data;

import java.util.LinkedHashSet;
import java.util.Set;

import net.puffish.skillsmod.api.Skill;
import net.puffish.skillsmod.client.config.ClientCategoryConfig;
import net.puffish.skillsmod.client.config.skill.ClientSkillConfig;

public class ClientCategoryData {
    private final ClientCategoryConfig config;
    private final Set<String> unlocked = new LinkedHashSet<>();

    public ClientCategoryData(ClientCategoryConfig config) {
        this.config = config;
    }

    public ClientCategoryConfig getConfig() {
        return config;
    }

    /** Marks a skill id unlocked or not (as a sync from the server would). */
    public void setUnlocked(String skillId, boolean value) {
        if (value) {
            unlocked.add(skillId);
        } else {
            unlocked.remove(skillId);
        }
    }

    /** UNLOCKED when held, AVAILABLE for a root otherwise, else LOCKED (no points or links yet). */
    public Skill.State getSkillState(ClientSkillConfig skill) {
        if (unlocked.contains(skill.id())) {
            return Skill.State.UNLOCKED;
        }
        return skill.isRoot() ? Skill.State.AVAILABLE : Skill.State.LOCKED;
    }
}
