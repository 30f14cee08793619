// Stand-in for Spell Engine's Synchronized: marks mob effects whose instances are synchronized to clients.
package net.spell_engine.api.effect;

import net.minecraft.world.effect.MobEffect;

public final class Synchronized {
    private Synchronized() {}

    /** Nothing is kept: the client's twins get every effect of their server entity anyway. */
    public static void configure(MobEffect effect, boolean isSynchronized) {
    }
}
