// Stand-in for Pufferfish's skills Experience: a category's per-player experience total.
package net.puffish.skillsmod.api;

import net.minecraft.server.level.ServerPlayer;

/**
 * Per-player experience of one category, kept in PlayerData; an unset total reads as 0 and a
 * negative total is stored as 0.
 */
public final class Experience {
    private final Category category;

    Experience(Category category) {
        this.category = category;
    }

    public Category getCategory() {
        return category;
    }

    public int getTotal(ServerPlayer player) {
        Integer total = PlayerData.of(player, category.getId()).experience;
        return total == null ? 0 : total;
    }

    public void setTotal(ServerPlayer player, int total) {
        PlayerData.of(player, category.getId()).experience = Math.max(0, total);
    }
}
