// Stand-in for Spell Engine's spell cooldown manager: per-spell cooldown end times.
package net.spell_engine.internals.casting;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.spell_engine.api.spell.Spell;

public class SpellCooldownManager {
    private final Map<String, Integer> endTicks = new HashMap<>();
    private int tick;

    private static String key(Holder<Spell> spell) {
        return spell.unwrapKey().map(k -> k.location().toString()).orElseGet(() -> String.valueOf(System.identityHashCode(spell.value())));
    }

    public void set(Holder<Spell> spell, int durationTicks) {
        endTicks.put(key(spell), tick + durationTicks);
    }

    public boolean isCoolingDown(Holder<Spell> spell) {
        Integer end = endTicks.get(key(spell));
        return end != null && end > tick;
    }

    public void remove(Holder<Spell> spell) {
        endTicks.remove(key(spell));
    }

    /** Advances the clock by one tick and forgets finished cooldowns. */
    public void update() {
        tick++;
        endTicks.values().removeIf(end -> end <= tick);
    }
}
