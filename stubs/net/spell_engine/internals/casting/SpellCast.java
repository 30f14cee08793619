// Stand-in for Spell Engine's SpellCast: the state of a spell being cast.
package net.spell_engine.internals.casting;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.spell_engine.api.spell.Spell;

public final class SpellCast {
    private SpellCast() {}

    /**
     * @param spell     the spell being cast
     * @param startedAt game time the cast started
     * @param length    cast length in ticks
     * @param targets   the entities the spell is cast at
     */
    public record Process(Holder<Spell> spell, long startedAt, int length, List<Entity> targets) {
        public int spellCastTicksSoFar(long time) {
            return (int) Math.max(0, time - startedAt);
        }
    }
}
