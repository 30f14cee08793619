// Stand-in for Pufferfish's skills Category: a loaded skill tab with its skills, optional experience and per-player unlocks.
package net.puffish.skillsmod.api;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.puffish.skillsmod.config.CategoryConfig;

public final class Category {
    private final ResourceLocation id;
    private final Map<String, Skill> skills = new LinkedHashMap<>();
    private final Experience experience;
    private final Map<UUID, Set<String>> unlocked = new HashMap<>();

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

    public Stream<Skill> streamUnlockedSkills(ServerPlayer player) {
        Set<String> ids = unlocked.getOrDefault(player.getUUID(), Set.of());
        return skills.values().stream().filter(skill -> ids.contains(skill.getId()));
    }

    public Optional<Experience> getExperience() {
        return Optional.ofNullable(experience);
    }

    boolean isUnlocked(ServerPlayer player, String skillId) {
        return unlocked.getOrDefault(player.getUUID(), Set.of()).contains(skillId);
    }

    /** Returns whether the state changed. */
    boolean setUnlocked(ServerPlayer player, String skillId, boolean value) {
        if (!skills.containsKey(skillId)) {
            return false;
        }
        Set<String> ids = unlocked.computeIfAbsent(player.getUUID(), uuid -> new LinkedHashSet<>());
        return value ? ids.add(skillId) : ids.remove(skillId);
    }

    /** The player's unlocked ids in unlock order (a copy). */
    Set<String> unlockedIds(ServerPlayer player) {
        return new LinkedHashSet<>(unlocked.getOrDefault(player.getUUID(), Set.of()));
    }

    /** Takes over the per-player unlocks (of skills this category has) and experience of an older load. */
    void carryOver(Category previous) {
        for (Map.Entry<UUID, Set<String>> e : previous.unlocked.entrySet()) {
            Set<String> kept = new LinkedHashSet<>();
            for (String skillId : e.getValue()) {
                if (skills.containsKey(skillId)) {
                    kept.add(skillId);
                }
            }
            unlocked.put(e.getKey(), kept);
        }
        if (experience != null && previous.experience != null) {
            experience.copyFrom(previous.experience);
        }
    }

    /** Replaces the player's unlocks; ids this category does not have are dropped. */
    void replaceUnlocked(ServerPlayer player, Collection<String> ids) {
        Set<String> kept = new LinkedHashSet<>();
        for (String skillId : ids) {
            if (skills.containsKey(skillId)) {
                kept.add(skillId);
            }
        }
        unlocked.put(player.getUUID(), kept);
    }
}
