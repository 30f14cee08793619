// Stand-in for Pufferfish's skills saved player data: per player and category id, the unlocked skill ids and the experience.
package net.puffish.skillsmod.api;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Kept apart from the loaded categories: ids of skills a category no longer has, and categories not loaded, stay saved. */
final class PlayerData {
    /** One category's saved data; experience is null until set. */
    static final class Entry {
        final Set<String> unlocked = new LinkedHashSet<>();
        Integer experience;
    }

    private static final Map<UUID, Map<ResourceLocation, Entry>> DATA = new HashMap<>();

    private PlayerData() {
    }

    static synchronized Entry of(ServerPlayer player, ResourceLocation category) {
        return all(player).computeIfAbsent(category, id -> new Entry());
    }

    /** Every category the player has saved data for, in first-use order (the live map). */
    static synchronized Map<ResourceLocation, Entry> all(ServerPlayer player) {
        return DATA.computeIfAbsent(player.getUUID(), uuid -> new LinkedHashMap<>());
    }
}
