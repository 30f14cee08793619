// Stand-in for Spell Engine's SpellCast: the state of a spell being cast.
package net.spell_engine.internals.casting;

import net.minecraft.core.Holder;
import net.spell_engine.api.spell.Spell;

public final class SpellCast {
    private SpellCast() {}

    /**
     * @param spell     the spell being cast
     * @param startedAt game time the cast started
     * @param length    cast length in ticks
     */
    public record Process(Holder<Spell> spell, long startedAt, int length) {
        public int spellCastTicksSoFar(long time) {
            return (int) Math.max(0, time - startedAt);
        }
    }
}
