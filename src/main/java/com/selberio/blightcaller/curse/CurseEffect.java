package com.selberio.blightcaller.curse;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.spell_engine.api.effect.Synchronized;

/**
 * Base class of every Blightcaller curse effect. Its numbers come from the curse entries
 * ({@link Curses}); the effect itself is synchronized to clients.
 */
public class CurseEffect extends MobEffect {

    private final boolean damaging;

    public CurseEffect(int color) {
        this(color, true);
    }

    /** {@code damaging} = whether this curse deals damage. */
    public CurseEffect(int color, boolean damaging) {
        super(MobEffectCategory.HARMFUL, color);
        this.damaging = damaging;
        // Set up in the base constructor, so every subclass is synchronized to clients.
        Synchronized.configure(this, true);
    }

    public boolean dealsDamage() {
        return damaging;
    }

    /** Strength of a curse without an explicit amplifier. */
    public int defaultAmplifier(LivingEntity target) {
        // Subclasses override this to scale strength by target.
        return 0;
    }

    /** Curses carry no modifiers of their own by default. */
    public boolean hasModifiers() { return false; }

    public void applyModifiers(LivingEntity target, int amplifier) {}

    public void removeModifiers(LivingEntity target) {}

    @Override
    public void addAttributeModifiers(AttributeMap attributeMap, int amplifier) {
        super.addAttributeModifiers(attributeMap, amplifier);
    }

    @Override
    public void removeAttributeModifiers(AttributeMap attributeMap) {
        super.removeAttributeModifiers(attributeMap);
    }

    /** Ticks every tick. */
    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Ticking every tick means the effect is dropped on the first tick after its entries run
        // out.
        return true;
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // The client always keeps the effect; the server decides when it ends.
        if (entity.level().isClientSide()) return true;
        // Keep the effect only while the entity still has entries for this curse.
        return Curses.hasEntries(entity, this);
    }
}
