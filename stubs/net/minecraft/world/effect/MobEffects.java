// Stand-in for Minecraft's MobEffects: two vanilla effects (speed, slowness) registered in BuiltInRegistries.MOB_EFFECT.
package net.minecraft.world.effect;

import java.util.function.BiConsumer;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Only speed and slowness exist in this stub; Minecraft's MobEffects registers every vanilla
 * effect.
 */
public final class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SPEED = register("speed",
            new SpeedEffect(MobEffectCategory.BENEFICIAL, 0x33EBFF, "effect.speed", 0.2));
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register("slowness",
            new SpeedEffect(MobEffectCategory.HARMFUL, 0x8BAFE0, "effect.slowness", -0.15));

    private MobEffects() {}

    private static Holder<MobEffect> register(String name, MobEffect effect) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, ResourceLocation.withDefaultNamespace(name), effect);
    }

    /** Scales movement speed by amount x (amplifier + 1), as a multiplier on the total. */
    private static final class SpeedEffect extends MobEffect {
        private final ResourceLocation modifierId;
        private final double amountPerLevel;

        SpeedEffect(MobEffectCategory category, int color, String modifierPath, double amountPerLevel) {
            super(category, color);
            this.modifierId = ResourceLocation.withDefaultNamespace(modifierPath);
            this.amountPerLevel = amountPerLevel;
        }

        @Override
        public void createModifiers(int amplifier, BiConsumer<Holder<Attribute>, AttributeModifier> output) {
            output.accept(Attributes.MOVEMENT_SPEED, new AttributeModifier(modifierId,
                    amountPerLevel * (amplifier + 1), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }
}
