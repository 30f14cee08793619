// Stand-in for Pufferfish's skills Category: a loaded skill tab with its skills, optional experience and per-player unlocks.
package net.puffish.skillsmod.api;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.puffish.skillsmod.config.CategoryConfig;

public final class Category {
    private final ResourceLocation id;
    private final Map<String, Skill> skills = new LinkedHashMap<>();
    private final Experience experience;

    /** Builds the category from a parsed config: one skill per entry, experience when the config has it. */
    public Category(CategoryConfig config) {
        this.id = config.id();
        for (Map.Entry<String, Boolean> e : config.skills().entrySet()) {
            skills.put(e.getKey(), new Skill(this, e.getKey(), e.getValue(), config.definitions().get(e.getKey())));
        }
        this.experience = config.hasExperience() ? new Experience(this) : null;
    }

    public ResourceLocation getId() {
        return id;
    }

    public Optional<Skill> getSkill(String skillId) {
        return Optional.ofNullable(skills.get(skillId));
    }

    public Collection<Skill> getSkills() {
        return Collections.unmodifiableCollection(skills.values());
    }

    /** The player's unlocked skills that this category has. */
    public Stream<Skill> streamUnlockedSkills(ServerPlayer player) {
        Set<String> ids = PlayerData.of(player, id).unlocked;
        return skills.values().stream().filter(skill -> ids.contains(skill.getId()));
    }

    public Optional<Experience> getExperience() {
        return Optional.ofNullable(experience);
    }

    boolean isUnlocked(ServerPlayer player, String skillId) {
        return PlayerData.of(player, id).unlocked.contains(skillId);
    }

    /** Returns whether the state changed; only skills this category has change. */
    boolean setUnlocked(ServerPlayer player, String skillId, boolean value) {
        if (!skills.containsKey(skillId)) {
            return false;
        }
        Set<String> ids = PlayerData.of(player, id).unlocked;
        return value ? ids.add(skillId) : ids.remove(skillId);
    }
}
