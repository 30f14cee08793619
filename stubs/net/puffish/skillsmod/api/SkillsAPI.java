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

    /**
     * Replaces the loaded categories (called by SkillsMod.loadModConfig). Player unlocks and
     * experience carry over to a new category with the same id (unlocks of skills it no longer has
     * are dropped).
     */
    public static void setCategories(Collection<Category> categories) {
        synchronized (CATEGORIES) {
            Map<ResourceLocation, Category> previous = new LinkedHashMap<>(CATEGORIES);
            CATEGORIES.clear();
            for (Category category : categories) {
                Category old = previous.get(category.getId());
                if (old != null) {
                    category.carryOver(old);
                }
                CATEGORIES.put(category.getId(), category);
            }
        }
    }

    /**
     * Writes the player's data as categories/&lt;category id&gt;/{unlocked_skills: [ids], experience: int}
     * (experience only for categories that have it).
     */
    public static void exportPlayerData(ServerPlayer player, CompoundTag data) {
        CompoundTag categories = new CompoundTag();
        for (Category category : getCategories()) {
            CompoundTag entry = new CompoundTag();
            ListTag unlocked = new ListTag();
            for (String id : category.unlockedIds(player)) {
                unlocked.add(StringTag.valueOf(id));
            }
            entry.put("unlocked_skills", unlocked);
            category.getExperience().ifPresent(experience -> entry.putInt("experience", experience.getTotal(player)));
            categories.put(category.getId().toString(), entry);
        }
        data.put("categories", categories);
    }

    /**
     * Reads data in the export form back; categories missing from the data are left as they are.
     * No listeners are fired.
     */
    public static void importPlayerData(ServerPlayer player, CompoundTag data) {
        // Tag type ids: 10 compound, 8 string, 3 int.
        CompoundTag categories = data.getCompound("categories");
        for (Category category : getCategories()) {
            String key = category.getId().toString();
            if (!categories.contains(key, 10)) {
                continue;
            }
            CompoundTag entry = categories.getCompound(key);
            List<String> ids = new ArrayList<>();
            for (Tag id : entry.getList("unlocked_skills", 8)) {
                ids.add(id.getAsString());
            }
            category.replaceUnlocked(player, ids);
            if (entry.contains("experience", 3)) {
                category.getExperience().ifPresent(experience -> experience.setTotal(player, entry.getInt("experience")));
            }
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
            ClientCategoryData.receive(category.getId(), skills, category.unlockedIds(player));
            ids.add(category.getId());
        }
        ClientCategoryData.retain(ids);
    }
}
