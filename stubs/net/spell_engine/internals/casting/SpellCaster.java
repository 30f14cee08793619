// Stand-in for Spell Engine's SpellCaster: the interfaces Spell Engine adds to entities and players.
package net.spell_engine.internals.casting;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public final class SpellCaster {
    private SpellCaster() {}

    /** An entity that may be casting. */
    public interface Entity {
        @Nullable
        SpellCast.Process getSpellCastProcess();
    }

    /** A client player with its current spell targets. */
    public interface Client {
        List<net.minecraft.world.entity.Entity> getCurrentTargets();
    }

    /** A player with spell cooldowns. */
    public interface Player {
        SpellCooldownManager getCooldownManager();
    }
}
