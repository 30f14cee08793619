// Stand-in for Spell Power's attribute registration: registers its attributes in the built-in attribute registry and reads their values.
package net.spell_power.api;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public final class SpellPowerAttributes {
    public static final String NAMESPACE = "spell_power";

    private SpellPowerAttributes() {}

    /** The holder of the attribute with this id, registering a ranged attribute when it is missing. */
    public static Holder<Attribute> attribute(String path, double defaultValue, double min, double max) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(NAMESPACE, path);
        var existing = BuiltInRegistries.ATTRIBUTE.getHolder(id);
        if (existing.isPresent()) {
            return existing.get();
        }
        Attribute attribute = new RangedAttribute("attribute.name." + NAMESPACE + "." + path, defaultValue, min, max).setSyncable(true);
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, id, attribute);
    }

    /** The entity's value of the attribute, or {@code fallback} when the entity has no instance of it. */
    public static double value(LivingEntity entity, Holder<Attribute> attribute, double fallback) {
        AttributeInstance instance = entity.getAttributes().getInstance(attribute);
        return instance == null ? fallback : instance.getValue();
    }
}
