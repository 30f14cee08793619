// Stand-in for Spell Engine's RPG Series Equipment: tiers and loot properties of gear.
package net.spell_engine.rpg_series.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.spell_engine.rpg_series.config.AttributeModifier;

public final class Equipment {
    private Equipment() {}

    /** The config's modifiers as item modifiers in the slot (id spell_engine:<slot>/<attribute>); unknown attributes are left out. */
    static ItemAttributeModifiers modifiers(List<AttributeModifier> config, EquipmentSlot slot) {
        List<ItemAttributeModifiers.Entry> entries = new ArrayList<>();
        for (AttributeModifier modifier : config) {
            ResourceLocation attribute = ResourceLocation.tryParse(modifier.attribute);
            if (attribute == null) continue;
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("spell_engine",
                    slot.getName() + "/" + attribute.getNamespace() + "/" + attribute.getPath());
            BuiltInRegistries.ATTRIBUTE.getHolder(attribute).ifPresent(holder -> entries.add(new ItemAttributeModifiers.Entry(holder,
                    new net.minecraft.world.entity.ai.attributes.AttributeModifier(id, modifier.value, modifier.operation), slot)));
        }
        return new ItemAttributeModifiers(entries);
    }

    public enum Tier {
        TIER_0, TIER_1, TIER_2, TIER_3, TIER_4, TIER_5;

        public int number() {
            return ordinal();
        }
    }

    /** Loot tier of an item; -1 = not in loot. */
    public record LootProperties(int tier) {
        public static final LootProperties EMPTY = new LootProperties(-1);

        public static LootProperties of(int tier) {
            return new LootProperties(tier);
        }
    }
}
