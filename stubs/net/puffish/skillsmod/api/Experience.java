// Stand-in for Pufferfish's skills Experience: a category's per-player experience total.
package net.puffish.skillsmod.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class Experience {
    private final Category category;
    private final Map<UUID, Integer> totals = new HashMap<>();

    Experience(Category category) {
        this.category = category;
    }

    public Category getCategory() {
        return category;
    }

    public int getTotal(ServerPlayer player) {
        return totals.getOrDefault(player.getUUID(), 0);
    }

    public void setTotal(ServerPlayer player, int total) {
        totals.put(player.getUUID(), Math.max(0, total));
    }

    void copyFrom(Experience previous) {
        totals.putAll(previous.totals);
    }
}
