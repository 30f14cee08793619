package com.selberio.blightcaller.curse;

import com.selberio.blightcaller.Blightcaller;
import com.selberio.blightcaller.config.BlightcallerConfig;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Gravebind: a slowing curse that reduces movement speed by a configured fraction per level.
 */
public class GravebindEffect extends CurseEffect {

    /**
     * Identifies this curse's movement-speed modifier, so a reapplication replaces the earlier one
     * instead of stacking with it.
     */
    public static final ResourceLocation MODIFIER_ID = Blightcaller.id("gravebind");

    /** Cap on the slow fraction, so the target never drops to zero speed. */
    public static final double MAX_SLOW = 0.95;

    public GravebindEffect(int color) {
        super(color, false);
    }

    /** Fraction of movement speed removed at the given amplifier, capped at {@link #MAX_SLOW}. */
    public static double slow(int amplifier) {
        // Level one is amplifier 0. With a per-level value of 0.15, amplifier 1 gives 0.30, and
        // any total past 0.95 is held at 0.95.
        return Math.min(MAX_SLOW,
                (amplifier + 1) * BlightcallerConfig.get(BlightcallerConfig.GRAVEBIND_SLOW_PER_LEVEL));
    }

    @Override
    public int defaultAmplifier(LivingEntity target) {
        // Curse-resistant entity types start at amplifier 0, all others at 1.
        return target.getType().is(CurseEffects.CURSE_RESISTANT) ? 0 : 1;
    }

    private static AttributeModifier modifier(int amplifier) {
        // Multiplies final speed by (1 - slow), so a slow of 0.30 leaves 70% speed.
        return new AttributeModifier(MODIFIER_ID, -slow(amplifier), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    @Override
    public boolean hasModifiers() { return true; }

    @Override
    public void applyModifiers(LivingEntity target, int amplifier) {
        AttributeInstance speed = target.getAttributes().getInstance(Attributes.MOVEMENT_SPEED);
        // Entities without a movement-speed attribute are left untouched.
        if (speed != null) {
            // The attribute rejects a second modifier with the same id, so the old one must go
            // first for a new amplifier to take effect.
            speed.removeModifier(MODIFIER_ID);
            speed.addTransientModifier(modifier(amplifier));
        }
    }

    @Override
    public void removeModifiers(LivingEntity target) {
        AttributeInstance speed = target.getAttributes().getInstance(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.removeModifier(MODIFIER_ID);
    }
}
