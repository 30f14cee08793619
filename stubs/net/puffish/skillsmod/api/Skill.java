// Stand-in for Pufferfish's skills Skill: one node of a category, with a per-player state.
package net.puffish.skillsmod.api;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;

public final class Skill {
    public enum State {
        LOCKED,
        AVAILABLE,
        AFFORDABLE,
        UNLOCKED
    }

    private final Category category;
    private final String id;
    private final boolean root;
    private final JsonObject definition;

    Skill(Category category, String id, boolean root, JsonObject definition) {
        this.category = category;
        this.id = id;
        this.root = root;
        this.definition = definition;
    }

    public Category getCategory() {
        return category;
    }

    public String getId() {
        return id;
    }

    public boolean isRoot() {
        return root;
    }

    /** The skill's definition object (title, rewards, ...). */
    public JsonObject getDefinition() {
        return definition;
    }

    /** UNLOCKED when the player holds it, AVAILABLE for a root otherwise, else LOCKED (no points or links yet). */
    public State getState(ServerPlayer player) {
        if (category.isUnlocked(player, id)) {
            return State.UNLOCKED;
        }
        return root ? State.AVAILABLE : State.LOCKED;
    }

    /** Unlocks the skill for the player and fires the unlock listeners when it was not unlocked yet. */
    public void unlock(ServerPlayer player) {
        if (category.setUnlocked(player, id, true)) {
            SkillsAPI.fireUnlock(player, category.getId(), id);
        }
    }

    /** Locks the skill for the player and fires the lock listeners when it was unlocked. */
    public void lock(ServerPlayer player) {
        if (category.setUnlocked(player, id, false)) {
            SkillsAPI.fireLock(player, category.getId(), id);
        }
    }

    @Override
    public String toString() {
        return category.getId() + "/" + id;
    }
}
