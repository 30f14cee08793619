// Stand-in for Spell Engine's RPG Series Weapon: weapon entries and their registration with config-driven attributes.
package net.spell_engine.rpg_series.item;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.crafting.Ingredient;
import net.spell_engine.PlatformEvents;
import net.spell_engine.api.spell.SpellDataComponents;
import net.spell_engine.api.spell.container.SpellContainer;
import net.spell_engine.rpg_series.config.WeaponConfig;

import org.jetbrains.annotations.Nullable;

public final class Weapon {
    private Weapon() {}

    public static class Entry {
        public final String namespace;
        public final String name;
        public final Equipment.Tier tier;
        public final Supplier<Ingredient> repair;
        private final WeaponConfig defaults;
        @Nullable private SpellContainer spellContainer;
        public Rarity rarity = Rarity.COMMON;
        @Nullable private Item item;

        public Entry(String namespace, String name, Equipment.Tier tier, Supplier<Ingredient> repair, WeaponConfig defaults) {
            this.namespace = namespace;
            this.name = name;
            this.tier = tier;
            this.repair = repair;
            this.defaults = defaults;
        }

        public ResourceLocation id() {
            return ResourceLocation.fromNamespaceAndPath(namespace, name);
        }

        public Entry spellContainer(SpellContainer container) {
            this.spellContainer = container;
            return this;
        }

        @Nullable
        public SpellContainer spellContainer() {
            return spellContainer;
        }

        /** Adds a spell to the weapon's container (an empty magic container when it has none). */
        public Entry withAdditionalSpell(String spellId) {
            SpellContainer base = spellContainer == null
                    ? new SpellContainer(SpellContainer.ContentType.MAGIC, null, List.of()) : spellContainer;
            this.spellContainer = base.withSpellId(spellId);
            return this;
        }

        /** The default config, stored in the config file when the weapon has no entry there. */
        public WeaponConfig defaults() {
            return defaults;
        }

        /** The registered item, null before {@link Weapon#register}. */
        @Nullable
        public Item item() {
            return item;
        }
    }

    /** A weapon item with its config. */
    public static class WeaponItem extends Item {
        public final WeaponConfig config;
        public final Supplier<Ingredient> repair;

        public WeaponItem(Item.Properties properties, WeaponConfig config, Supplier<Ingredient> repair) {
            super(properties);
            this.config = config;
            this.repair = repair;
        }

        /** The config's (selected) attributes, while held in the main hand. */
        @Override
        public ItemAttributeModifiers getDefaultAttributeModifiers(ItemStack stack) {
            return Equipment.modifiers(config.selectedAttributes(), EquipmentSlot.MAINHAND);
        }
    }

    /**
     * Registers each entry's item under namespace:name, with its config taken from {@code configs} (keyed by
     * name; the defaults are put there when missing), and adds the items to the tab.
     */
    public static void register(@Nullable Map<String, WeaponConfig> configs, List<Entry> entries, ResourceKey<CreativeModeTab> tab) {
        for (Entry entry : entries) {
            WeaponConfig config = entry.defaults();
            if (configs != null) {
                WeaponConfig stored = configs.get(entry.name);
                if (stored == null) {
                    configs.put(entry.name, entry.defaults());
                } else {
                    config = stored;
                }
            }
            Item.Properties properties = new Item.Properties().stacksTo(1).rarity(entry.rarity);
            if (entry.spellContainer != null) {
                properties = properties.component(SpellDataComponents.SPELL_CONTAINER, entry.spellContainer);
            }
            entry.item = Registry.register(BuiltInRegistries.ITEM, entry.id(), new WeaponItem(properties, config, entry.repair));
        }
        List<Entry> registered = List.copyOf(entries);
        PlatformEvents.onItemGroupModify(tab, (content, parameters) -> {
            for (Entry entry : registered) {
                if (entry.item != null) {
                    content.accept(entry.item);
                }
            }
        });
    }
}
