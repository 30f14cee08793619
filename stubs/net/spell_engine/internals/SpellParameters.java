// Stand-in for Spell Engine's SpellParameters: channelling and the range with the caster's modifiers.
package net.spell_engine.internals;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.spell_engine.api.spell.Spell;

public final class SpellParameters {
    private SpellParameters() {}

    public static boolean isChanneled(Spell spell) {
        return spell.active != null && spell.active.cast != null && spell.active.cast.channelTicks() > 0;
    }

    /** The spell's range plus the range_add of the caster's matching modifiers. */
    public static float getRange(ServerPlayer caster, Holder<Spell> spell) {
        return getRange((LivingEntity) caster, spell);
    }

    public static float getRange(LivingEntity caster, Holder<Spell> spell) {
        float range = spell.value().range;
        for (Spell.Modifier modifier : SpellModifiers.of(caster, spell)) {
            range += modifier.range_add;
        }
        return range;
    }
}
