// Stand-in for Pufferfish's skills ClientCategoryData: the client's copy of a category and the player's unlocked skills.
package net.puffish.skillsmod.client.data;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.puffish.skillsmod.api.Skill;
import net.puffish.skillsmod.client.config.ClientCategoryConfig;
import net.puffish.skillsmod.client.config.skill.ClientSkillConfig;

public class ClientCategoryData {
    /** The client's categories, as the server last sent them. */
    private static final Map<ResourceLocation, ClientCategoryData> CATEGORIES = new LinkedHashMap<>();

    private final ClientCategoryConfig config;
    private final List<ClientSkillConfig> skills;
    private final Set<String> unlocked = new LinkedHashSet<>();

    public ClientCategoryData(ClientCategoryConfig config) {
        this(config, List.of());
    }

    private ClientCategoryData(ClientCategoryConfig config, List<ClientSkillConfig> skills) {
        this.config = config;
        this.skills = skills;
    }

    /** Sync plumbing: the server's category as the client receives it (skill ids with their root flags, the unlocked ids). */
    public static void receive(ResourceLocation id, Map<String, Boolean> skills, Collection<String> unlocked) {
        ClientCategoryData data = new ClientCategoryData(new ClientCategoryConfig(id),
                skills.entrySet().stream().map(e -> new ClientSkillConfig(e.getKey(), e.getValue())).toList());
        data.unlocked.addAll(unlocked);
        synchronized (CATEGORIES) {
            CATEGORIES.put(id, data);
        }
    }

    /** Sync plumbing: the server's loaded categories are these now. */
    public static void retain(Collection<ResourceLocation> ids) {
        synchronized (CATEGORIES) {
            CATEGORIES.keySet().retainAll(ids);
        }
    }

    public static Optional<ClientCategoryData> get(ResourceLocation id) {
        synchronized (CATEGORIES) {
            return Optional.ofNullable(CATEGORIES.get(id));
        }
    }

    public ClientCategoryConfig getConfig() {
        return config;
    }

    public List<ClientSkillConfig> getSkills() {
        return skills;
    }

    /** UNLOCKED when held, AVAILABLE for a root otherwise, else LOCKED (no points or links yet). */
    public Skill.State getSkillState(ClientSkillConfig skill) {
        if (unlocked.contains(skill.id())) {
            return Skill.State.UNLOCKED;
        }
        return skill.isRoot() ? Skill.State.AVAILABLE : Skill.State.LOCKED;
    }
}
