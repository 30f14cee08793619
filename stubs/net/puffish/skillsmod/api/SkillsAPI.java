// Stand-in for Pufferfish's skills SkillsAPI: loaded categories, skill lock/unlock listeners and player data export/import.
package net.puffish.skillsmod.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.puffish.skillsmod.client.data.ClientCategoryData;

public final class SkillsAPI {
    /** Called after a skill of a category was unlocked or locked for a player. */
    @FunctionalInterface
    public interface SkillEventListener {
        void accept(ServerPlayer player, ResourceLocation categoryId, String skillId);
    }

    private static final List<SkillEventListener> UNLOCK_LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<SkillEventListener> LOCK_LISTENERS = new CopyOnWriteArrayList<>();
    private static final Map<ResourceLocation, Category> CATEGORIES = new LinkedHashMap<>();

    private SkillsAPI() {
    }

    public static void registerSkillUnlockEvent(SkillEventListener listener) {
        UNLOCK_LISTENERS.add(listener);
    }

    public static void registerSkillLockEvent(SkillEventListener listener) {
        LOCK_LISTENERS.add(listener);
    }

    public static Optional<Category> getCategory(ResourceLocation id) {
        synchronized (CATEGORIES) {
            return Optional.ofNullable(CATEGORIES.get(id));
        }
    }

    /** The loaded categories, in load order (a copy). */
    public static List<Category> getCategories() {
        synchronized (CATEGORIES) {
            return new ArrayList<>(CATEGORIES.values());
        }
    }

    /** Replaces the loaded categories (called by SkillsMod.loadModConfig); the players' saved data stays. */
    public static void setCategories(Collection<Category> categories) {
        synchronized (CATEGORIES) {
            CATEGORIES.clear();
            categories.forEach(category -> CATEGORIES.put(category.getId(), category));
        }
    }

    /**
     * Writes the player's saved data as categories/&lt;category id&gt;/{unlocked_skills: [ids], experience: int}, for
     * every loaded category and every category with saved data (experience where a category has it or it was set).
     */
    public static void exportPlayerData(ServerPlayer player, CompoundTag data) {
        CompoundTag categories = new CompoundTag();
        getCategories().forEach(category -> PlayerData.of(player, category.getId()));
        PlayerData.all(player).forEach((id, saved) -> {
            CompoundTag entry = new CompoundTag();
            ListTag unlocked = new ListTag();
            saved.unlocked.forEach(skill -> unlocked.add(StringTag.valueOf(skill)));
            entry.put("unlocked_skills", unlocked);
            Integer experience = saved.experience != null ? saved.experience
                    : getCategory(id).flatMap(Category::getExperience).map(e -> 0).orElse(null);
            if (experience != null) entry.putInt("experience", experience);
            categories.put(id.toString(), entry);
        });
        data.put("categories", categories);
    }

    /** Reads data in the export form back: each category in it gets its saved data replaced. No listeners are fired. */
    public static void importPlayerData(ServerPlayer player, CompoundTag data) {
        // Tag type ids: 8 string, 3 int.
        CompoundTag categories = data.getCompound("categories");
        for (String key : categories.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            if (id == null) continue;
            CompoundTag entry = categories.getCompound(key);
            PlayerData.Entry saved = PlayerData.of(player, id);
            saved.unlocked.clear();
            for (Tag skill : entry.getList("unlocked_skills", 8)) {
                saved.unlocked.add(skill.getAsString());
            }
            if (entry.contains("experience", 3)) saved.experience = entry.getInt("experience");
        }
        send(player);
    }

    static void fireUnlock(ServerPlayer player, ResourceLocation categoryId, String skillId) {
        for (SkillEventListener listener : UNLOCK_LISTENERS) {
            listener.accept(player, categoryId, skillId);
        }
        send(player);
    }

    static void fireLock(ServerPlayer player, ResourceLocation categoryId, String skillId) {
        for (SkillEventListener listener : LOCK_LISTENERS) {
            listener.accept(player, categoryId, skillId);
        }
        send(player);
    }

    /** Sync plumbing: the loaded categories with the player's unlocks reach the client (ClientCategoryData). */
    public static void send(ServerPlayer player) {
        List<ResourceLocation> ids = new ArrayList<>();
        for (Category category : getCategories()) {
            Map<String, Boolean> skills = new LinkedHashMap<>();
            category.getSkills().forEach(skill -> skills.put(skill.getId(), skill.isRoot()));
            ClientCategoryData.receive(category.getId(), skills, PlayerData.of(player, category.getId()).unlocked);
            ids.add(category.getId());
        }
        ClientCategoryData.retain(ids);
    }
}
