// Stand-in for Minecraft's ItemCooldowns: per-item cooldowns of one player, counted in its own ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Cooldown> cooldowns = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) {
        return getCooldownPercent(item, 0.0f) > 0.0f;
    }

    /** Fraction of the cooldown still to run, from 1 (just started) to 0 (over or none). */
    public float getCooldownPercent(Item item, float partialTick) {
        Cooldown cooldown = cooldowns.get(item);
        if (cooldown == null) return 0.0f;
        float total = cooldown.endTime - cooldown.startTime;
        float left = cooldown.endTime - (tickCount + partialTick);
        return total <= 0 ? 0.0f : Math.max(0.0f, Math.min(1.0f, left / total));
    }

    public void addCooldown(Item item, int ticks) {
        cooldowns.put(item, new Cooldown(tickCount, tickCount + ticks));
    }

    /** Advances one tick and drops the cooldowns that ran out; the owning player calls it every tick. */
    public void tick() {
        tickCount++;
        Iterator<Cooldown> it = cooldowns.values().iterator();
        while (it.hasNext()) {
            if (it.next().endTime <= tickCount) it.remove();
        }
    }

    private record Cooldown(int startTime, int endTime) {
    }
}
