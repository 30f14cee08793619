// Stand-in for Spell Engine's SpellProjectile: a projectile entity that carries its spell.
package net.spell_engine.entity;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.spell_engine.api.spell.Spell;

import org.jetbrains.annotations.Nullable;

public class SpellProjectile extends Entity {
    @Nullable private Holder<Spell> spellEntry;

    public SpellProjectile(EntityType<? extends SpellProjectile> type, Level level) {
        super(type, level);
    }

    @Nullable
    public Holder<Spell> getSpellEntry() {
        return spellEntry;
    }

    public void setSpellEntry(@Nullable Holder<Spell> spell) {
        this.spellEntry = spell;
    }
}
