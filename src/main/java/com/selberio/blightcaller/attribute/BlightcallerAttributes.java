/*
 * Registers a curse duration attribute on players only and turns its value into a capped bonus
 * fraction for callers.
 */
package com.selberio.blightcaller.attribute;

import com.selberio.blightcaller.Blightcaller;
import com.selberio.blightcaller.config.BlightcallerConfig;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

public final class BlightcallerAttributes {

    public static final DeferredRegister<Attribute> ATTRIBUTES =
            DeferredRegister.create(Registries.ATTRIBUTE, Blightcaller.MODID);

    /**
     * The default and the minimum are both 100 and the maximum is 1000, so a player without
     * modifiers sits at the bottom of the range; setSyncable sends the value to clients.
     */
    public static final DeferredHolder<Attribute, Attribute> CURSE_DURATION = ATTRIBUTES.register(
            "curse_duration",
            () -> new RangedAttribute("attribute.name.blightcaller.curse_duration", 100.0, 100.0, 1000.0)
                    .setSyncable(true));

    private BlightcallerAttributes() {}

    public static void register(IEventBus modBus) {
        ATTRIBUTES.register(modBus);
        modBus.addListener(EntityAttributeModificationEvent.class, BlightcallerAttributes::onAttributeModification);
    }

    /**
     * Only players get the attribute, and only when it is absent, so other entities return null
     * from getAttribute and get a bonus of 0.
     */
    private static void onAttributeModification(EntityAttributeModificationEvent event) {
        if (!event.has(EntityType.PLAYER, CURSE_DURATION)) {
            event.add(EntityType.PLAYER, CURSE_DURATION);
        }
    }

    /**
     * Each 100 points above the base adds 1.0, so a value of 150 gives 150/100 - 1 = 0.5 and a
     * value of 1000 gives 9.0 before the MAX_CURSE_DURATION_BONUS cap. A null entity or a missing
     * attribute gives 0.
     */
    public static double curseDurationBonus(@Nullable LivingEntity entity) {
        if (entity == null) return 0.0;
        AttributeInstance instance = entity.getAttribute(CURSE_DURATION);
        if (instance == null) return 0.0;
        double bonus = Math.max(0.0, instance.getValue() / 100.0 - 1.0);
        return Math.min(bonus, BlightcallerConfig.get(BlightcallerConfig.MAX_CURSE_DURATION_BONUS));
    }
}
