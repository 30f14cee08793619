// Stand-in for Minecraft's AttributeModifier: an id, an amount and how the amount is applied.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;

/**
 * Has no codecs for saving or syncing, unlike Minecraft's record.
 */
public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {

    public boolean is(ResourceLocation id) {
        return this.id.equals(id);
    }

    public enum Operation {
        /** Added to the base value. */
        ADD_VALUE,
        /** Adds amount x (base + all ADD_VALUE) to the result. */
        ADD_MULTIPLIED_BASE,
        /** Multiplies the result by (1 + amount). */
        ADD_MULTIPLIED_TOTAL
    }
}
