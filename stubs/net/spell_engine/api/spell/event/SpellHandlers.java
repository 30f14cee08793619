// Stand-in for Spell Engine's SpellHandlers: the table of custom impact handlers, keyed by handler id.
package net.spell_engine.api.spell.event;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.spell_engine.api.spell.Spell;
import net.spell_engine.internals.SpellExecution;
import net.spell_power.api.SpellPower;

import org.jetbrains.annotations.Nullable;

public final class SpellHandlers {
    /** Custom impact handlers by id string ("namespace:path"). */
    public static final Map<String, CustomImpact> customImpact = new HashMap<>();

    private SpellHandlers() {}

    public static void registerCustomImpact(ResourceLocation id, CustomImpact handler) {
        customImpact.put(id.toString(), handler);
    }

    public interface CustomImpact {
        ImpactResult onSpellImpact(Holder<Spell> spell, SpellPower.Result power, LivingEntity caster,
                                   @Nullable Entity target, SpellExecution.ImpactContext context);
    }

    public record ImpactResult(boolean applied, boolean critical) {}
}
