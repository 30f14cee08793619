// Stand-in for Spell Engine's SpellEngineItems: the spell book and the scroll, registered on first use.
package net.spell_engine.item;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class SpellEngineItems {
    public static final Entry<UniversalSpellBookItem> SPELL_BOOK = new Entry<>("spell_book",
            properties -> new UniversalSpellBookItem(properties.stacksTo(1)));
    public static final Entry<ScrollItem> SCROLL = new Entry<>("scroll", ScrollItem::new);

    private SpellEngineItems() {}

    public static final class Entry<T extends Item> implements Supplier<T> {
        public final ResourceLocation id;
        private final Function<Item.Properties, T> factory;
        private T item;

        Entry(String path, Function<Item.Properties, T> factory) {
            this.id = ResourceLocation.fromNamespaceAndPath("spell_engine", path);
            this.factory = factory;
        }

        /** The item, created and registered in the item registry on the first call. */
        @Override
        public synchronized T get() {
            if (item == null) {
                item = Registry.register(BuiltInRegistries.ITEM, id, factory.apply(new Item.Properties()));
            }
            return item;
        }
    }
}
