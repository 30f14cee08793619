// Stand-in for Spell Engine's RPG Series AttributeModifier: an attribute id, a value and an operation, as config data.
package net.spell_engine.rpg_series.config;

import net.minecraft.resources.ResourceLocation;

public class AttributeModifier {
    /** The attribute id, for example "spell_power:soul". */
    public String attribute = "";
    public float value = 0;
    public net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation operation =
            net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE;

    public AttributeModifier() {}

    public AttributeModifier(String attribute, float value,
                             net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation operation) {
        this.attribute = attribute;
        this.value = value;
        this.operation = operation;
    }

    /** Adds {@code value} to the attribute. */
    public static AttributeModifier bonus(ResourceLocation attribute, float value) {
        return new AttributeModifier(attribute.toString(), value,
                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE);
    }

    /** Adds {@code value} times the base value to the attribute (0.2 = +20%). */
    public static AttributeModifier multiply(ResourceLocation attribute, float value) {
        return new AttributeModifier(attribute.toString(), value,
                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    }

    @Override
    public String toString() {
        return attribute + " " + operation + " " + value;
    }
}
