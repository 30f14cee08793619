// Stand-in for Spell Engine's SpellEngineAttributes: the damage-taken attribute, registered when first used.
package net.spell_engine.api.entity;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

import org.jetbrains.annotations.Nullable;

public final class SpellEngineAttributes {
    /** Multiplier of damage taken; 1 = normal. */
    public static final Entry DAMAGE_TAKEN = new Entry("damage_taken", 1.0, 0.0, 10.0);

    private SpellEngineAttributes() {}

    public static final class Entry {
        public final ResourceLocation id;
        public final double defaultValue;
        /** The registered attribute; null if it could not be registered. */
        @Nullable public Holder<Attribute> entry;

        Entry(String path, double defaultValue, double min, double max) {
            this.id = ResourceLocation.fromNamespaceAndPath("spell_engine", path);
            this.defaultValue = defaultValue;
            var existing = BuiltInRegistries.ATTRIBUTE.getHolder(id);
            this.entry = existing.isPresent() ? existing.get()
                    : Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, id,
                            new RangedAttribute("attribute.name.spell_engine." + path, defaultValue, min, max));
        }
    }
}
