// Stand-in for Spell Engine's SpellEvents: listener lists fired by the spell engine.
package net.spell_engine.api.spell.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.spell_engine.api.spell.Spell;

public final class SpellEvents {
    /** Fired when a spell is released. */
    public static final Event<SpellCast> SPELL_CAST = new Event<>();

    private SpellEvents() {}

    public interface SpellCast {
        void onSpellCast(CastArgs args);
    }

    public record CastArgs(LivingEntity caster, Holder<Spell> spell, List<Entity> targets) {}

    public static final class Event<T> {
        private final List<T> listeners = new ArrayList<>();

        public void register(T listener) {
            listeners.add(listener);
        }

        /** Calls every listener in registration order. */
        public void invoke(Consumer<T> call) {
            for (T listener : List.copyOf(listeners)) {
                call.accept(listener);
            }
        }
    }
}
