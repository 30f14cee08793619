// Stand-in for Spell Engine's RPG Series Armor: armor set entries and their registration with config-driven attributes.
package net.spell_engine.rpg_series.item;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.spell_engine.PlatformEvents;
import net.spell_engine.rpg_series.config.ArmorSetConfig;

import org.jetbrains.annotations.Nullable;

public final class Armor {
    private Armor() {}

    /** The four pieces of a registered set. */
    public static class Set<A extends Item> {
        public final ResourceLocation id;
        public final A head;
        public final A chest;
        public final A legs;
        public final A feet;

        public Set(ResourceLocation id, A head, A chest, A legs, A feet) {
            this.id = id;
            this.head = head;
            this.chest = chest;
            this.legs = legs;
            this.feet = feet;
        }

        public List<A> pieces() {
            return List.of(head, chest, legs, feet);
        }
    }

    public interface ItemFactory<A extends Item> {
        A create(Holder<ArmorMaterial> material, ArmorItem.Type slot, Item.Properties settings);
    }

    /** Changes the item settings of each piece. */
    public interface ItemSettingsTweaker {
        Item.Properties apply(ArmorItem.Type slot, Item.Properties settings);

        /** The same change for every slot. */
        static ItemSettingsTweaker standard(Function<Item.Properties, Item.Properties> tweak) {
            return (slot, settings) -> tweak.apply(settings);
        }
    }

    /** An armor piece with the config of its slot. */
    public static class CustomItem extends ArmorItem {
        @Nullable public ArmorSetConfig.Piece config;

        public CustomItem(Holder<ArmorMaterial> material, ArmorItem.Type slot, Item.Properties settings) {
            super(material, slot, settings);
        }

        /** The piece's config attributes, while worn in its slot. */
        @Override
        public ItemAttributeModifiers getDefaultAttributeModifiers(ItemStack stack) {
            // Only the piece's attributes list becomes modifiers here: the armor, toughness and
            // knockback_resistance fields of the config are not applied, and overriding this
            // method also drops the armor and toughness that vanilla ArmorItem gives from its
            // material. In Spell Engine, a piece's configured armor points and toughness do end up
            // as the item's armor attribute modifiers.
            return config == null ? ItemAttributeModifiers.EMPTY : Equipment.modifiers(config.attributes, getEquipmentSlot());
        }
    }

    public static class Entry {
        public final Holder<ArmorMaterial> material;
        public final ResourceLocation id;
        public final int durability;
        public final ItemFactory<?> factory;
        public final ArmorSetConfig defaults;
        public final Equipment.LootProperties lootProperties;
        @Nullable public final ItemSettingsTweaker settingsTweaker;
        @Nullable private Set<?> armorSet;

        private Entry(Holder<ArmorMaterial> material, ResourceLocation id, int durability, ItemFactory<?> factory,
                      ArmorSetConfig defaults, Equipment.LootProperties lootProperties, @Nullable ItemSettingsTweaker settingsTweaker) {
            this.material = material;
            this.id = id;
            this.durability = durability;
            this.factory = factory;
            this.defaults = defaults;
            this.lootProperties = lootProperties;
            this.settingsTweaker = settingsTweaker;
        }

        public static <A extends Item> Entry create(Holder<ArmorMaterial> material, ResourceLocation id, int durability,
                                                    ItemFactory<A> factory, ArmorSetConfig defaults,
                                                    Equipment.LootProperties lootProperties) {
            return new Entry(material, id, durability, factory, defaults, lootProperties, null);
        }

        public static <A extends Item> Entry create(Holder<ArmorMaterial> material, ResourceLocation id, int durability,
                                                    ItemFactory<A> factory, ArmorSetConfig defaults,
                                                    Equipment.LootProperties lootProperties, ItemSettingsTweaker settingsTweaker) {
            return new Entry(material, id, durability, factory, defaults, lootProperties, settingsTweaker);
        }

        /** The registered set, null before {@link Armor#register}. */
        @Nullable
        public Set<?> armorSet() {
            return armorSet;
        }
    }

    /**
     * Registers the four pieces of each entry as {@code <set id>_head/_chest/_legs/_feet}, with the set's config
     * taken from {@code configs} (keyed by set path; the defaults are put there when missing), and adds them to the tab.
     */
    public static void register(@Nullable Map<String, ArmorSetConfig> configs, List<Entry> entries, ResourceKey<CreativeModeTab> tab) {
        for (Entry entry : entries) {
            ArmorSetConfig config = entry.defaults;
            if (configs != null) {
                ArmorSetConfig stored = configs.get(entry.id.getPath());
                if (stored == null) {
                    configs.put(entry.id.getPath(), entry.defaults);
                } else {
                    config = stored;
                }
            }
            Item head = piece(entry, ArmorItem.Type.HELMET, "head", config.head);
            Item chest = piece(entry, ArmorItem.Type.CHESTPLATE, "chest", config.chest);
            Item legs = piece(entry, ArmorItem.Type.LEGGINGS, "legs", config.legs);
            Item feet = piece(entry, ArmorItem.Type.BOOTS, "feet", config.feet);
            entry.armorSet = new Set<>(entry.id, head, chest, legs, feet);
        }
        List<Entry> registered = List.copyOf(entries);
        PlatformEvents.onItemGroupModify(tab, (content, parameters) -> {
            for (Entry entry : registered) {
                if (entry.armorSet != null) {
                    entry.armorSet.pieces().forEach(content::accept);
                }
            }
        });
    }

    private static Item piece(Entry entry, ArmorItem.Type slot, String suffix, @Nullable ArmorSetConfig.Piece config) {
        Item.Properties settings = new Item.Properties().stacksTo(1).durability(entry.durability);
        if (entry.settingsTweaker != null) {
            settings = entry.settingsTweaker.apply(slot, settings);
        }
        Item item = entry.factory.create(entry.material, slot, settings);
        if (item instanceof CustomItem custom) {
            custom.config = config;
        }
        ResourceLocation id = entry.id.withSuffix("_" + suffix);
        return Registry.register(BuiltInRegistries.ITEM, id, item);
    }
}
