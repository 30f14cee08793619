// Stand-in for Spell Engine's Synchronized: marks mob effects whose instances are synchronized to clients.
package net.spell_engine.api.effect;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.effect.MobEffect;

public final class Synchronized {
    private static final Map<MobEffect, Boolean> CONFIGURED = Collections.synchronizedMap(new IdentityHashMap<>());

    private Synchronized() {}

    public static void configure(MobEffect effect, boolean isSynchronized) {
        CONFIGURED.put(effect, isSynchronized);
    }

    public static boolean isSynchronized(MobEffect effect) {
        return CONFIGURED.getOrDefault(effect, false);
    }
}
