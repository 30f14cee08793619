// Stand-in for Minecraft's MobEffect: category, tick hooks and attribute modifier hooks.
package net.minecraft.world.effect;

import java.util.function.BiConsumer;

import net.minecraft.Util;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.jetbrains.annotations.Nullable;

public class MobEffect {
    private final MobEffectCategory category;
    @Nullable
    private String descriptionId;

    /**
     * The colour is dropped here, unlike Minecraft's MobEffect, which keeps it for getColor.
     */
    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
    }

    public MobEffectCategory getCategory() {
        return category;
    }

    /** "effect.<ns>.<path>" from the registry id; "effect.unregistered" before registration. */
    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(this);
            // An unregistered effect gives "effect.unregistered" here and it is not cached, so a
            // later registration still yields the real id. Minecraft returns
            // "effect.unregistered_sadface" and caches it.
            if (id == null) {
                return "effect.unregistered";
            }
            descriptionId = Util.makeDescriptionId("effect", id);
        }
        return descriptionId;
    }

    public Component getDisplayName() {
        return Component.translatable(getDescriptionId());
    }

    /** Whether {@link #applyEffectTick} runs this tick; the base effect never ticks. */
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }

    /** One effect tick. Returning false ends the effect. */
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return true;
    }

    /** Hands out the attribute modifiers this effect sets at the given amplifier; none by default. */
    public void createModifiers(int amplifier, BiConsumer<Holder<Attribute>, AttributeModifier> output) {
    }

    /** Puts this effect's modifiers on the attributes the map has (replacing ones with the same id). */
    public void addAttributeModifiers(AttributeMap attributeMap, int amplifier) {
        createModifiers(amplifier, (attribute, modifier) -> {
            AttributeInstance instance = attributeMap.getInstance(attribute);
            if (instance != null) {
                instance.removeModifier(modifier.id());
                instance.addTransientModifier(modifier);
            }
        });
    }

    /** Takes this effect's modifiers (matched by id) off the map. */
    public void removeAttributeModifiers(AttributeMap attributeMap) {
        createModifiers(0, (attribute, modifier) -> {
            AttributeInstance instance = attributeMap.getInstance(attribute);
            if (instance != null) {
                instance.removeModifier(modifier.id());
            }
        });
    }
}
