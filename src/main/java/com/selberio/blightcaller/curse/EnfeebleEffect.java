/*
 * Enfeeble curse effect that makes its target take more damage by putting a modifier on Spell
 * Engine's damage-taken attribute. The bonus grows linearly with the amplifier through a
 * configured per-level value and is halved for curse-resistant entity types. Two paths set the
 * modifier: createModifiers feeds the generic effect modifier list with the full value, since it
 * has no target, while applyModifiers and removeModifiers manage a transient modifier on a
 * concrete target under the single MODIFIER_ID. If the attribute or the target's instance of it is
 * absent, no modifier is set.
 */
package com.selberio.blightcaller.curse;

import com.selberio.blightcaller.Blightcaller;
import com.selberio.blightcaller.config.BlightcallerConfig;

import java.util.function.BiConsumer;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.spell_engine.api.entity.SpellEngineAttributes;

import org.jetbrains.annotations.Nullable;

/**
 * Enfeeble: the target takes more damage (Spell Engine's DAMAGE_TAKEN
 * attribute) per amplifier level.
 *
 * <p>Targets in {@code CurseEffects.CURSE_RESISTANT} get half the bonus.
 */
public class EnfeebleEffect extends CurseEffect {
    public static final ResourceLocation MODIFIER_ID = Blightcaller.id("enfeeble");

    public EnfeebleEffect(int color) {
        super(color, false);
    }

    public static double bonus(int amplifier) {
        // Amplifier 0 is the first level, hence the +1. Example: with a configured per-level value
        // of 0.1, amplifier 1 gives 2 × 0.1 = 0.2.
        return (amplifier + 1) * BlightcallerConfig.get(
                BlightcallerConfig.ENFEEBLE_BONUS_PER_LEVEL);
    }

    /** The bonus for one target — halved for resistant targets. */
    public static double bonus(int amplifier, boolean resistant) {
        return resistant ? bonus(amplifier) * 0.5 : bonus(amplifier);
    }

    /** Is the target in the curse-resistant tag? */
    public static boolean resistant(LivingEntity target) {
        return target.getType().is(CurseEffects.CURSE_RESISTANT);
    }

    @Override
    public int defaultAmplifier(LivingEntity target) {
        // Curses.apply uses this when the application gives no explicit amplifier, so Enfeeble
        // starts at two levels of bonus.
        return 1;
    }

    /** Spell Engine's damage-taken attribute; without it no modifier is set. */
    @Nullable
    private static Holder<Attribute> damageTaken() {
        return SpellEngineAttributes.DAMAGE_TAKEN.entry;
    }

    private static AttributeModifier modifier(int amplifier, boolean resistant) {
        // ADD_MULTIPLIED_BASE adds bonus × base value; a 0.2 bonus halved for a resistant target
        // becomes 0.1.
        return new AttributeModifier(MODIFIER_ID, bonus(amplifier, resistant),
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    }

    /** Adds the damage-taken modifier at its non-resistant value. */
    @Override
    public void createModifiers(int amplifier, BiConsumer<Holder<Attribute>, AttributeModifier> output) {
        super.createModifiers(amplifier, output);
        Holder<Attribute> attribute = damageTaken();
        if (attribute != null) {
            // No target is known here, so resistance cannot be checked and the full value is used.
            output.accept(attribute, modifier(amplifier, false));
        }
    }

    @Override
    public boolean hasModifiers() {
        return true;
    }

    @Override
    public void applyModifiers(LivingEntity target, int amplifier) {
        AttributeInstance instance = instance(target);
        if (instance == null) return;
        // The modifier under MODIFIER_ID is removed first, so a changed amplifier or resistance
        // replaces the old value instead of stacking on it.
        instance.removeModifier(MODIFIER_ID);
        instance.addTransientModifier(modifier(amplifier, resistant(target)));
    }

    @Override
    public void removeModifiers(LivingEntity target) {
        AttributeInstance instance = instance(target);
        if (instance != null) {
            instance.removeModifier(MODIFIER_ID);
        }
    }

    @Nullable
    private static AttributeInstance instance(LivingEntity target) {
        Holder<Attribute> attribute = damageTaken();
        // Returns null when the attribute is missing or the entity has no instance of it; both
        // callers then do nothing.
        return attribute == null ? null : target.getAttributes().getInstance(attribute);
    }
}
