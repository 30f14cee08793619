/*
 * Registers one BlightcallerCurioItem per Def in BlightcallerTrinkets.ITEMS, in that order. Each
 * item stacks to one and takes its rarity and fire resistance from the Def. A Def that names a
 * spell also gets a relic spell container on the item. The registered items are then added to the
 * Blightcaller creative tab.
 */
package com.selberio.blightcaller.compat.curios;

import com.selberio.blightcaller.item.BlightcallerItems;
import com.selberio.blightcaller.trinket.BlightcallerTrinkets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.spell_engine.PlatformEvents;
import net.spell_engine.api.spell.SpellDataComponents;
import net.spell_engine.api.spell.container.SpellContainers;

/**
 * Registers all Blightcaller-owned Curios items.
 *
 * <p>The relic spells are stored as a {@link SpellDataComponents#SPELL_CONTAINER} relic container.
 */
final class CuriosItems {

	private CuriosItems() {}

	static void register() {
		// Collected so that the tab callback, which runs later, can add every registered item in
		// Def order.
		List<Item> items = new ArrayList<>();
		for (BlightcallerTrinkets.Def def : BlightcallerTrinkets.ITEMS) {
			Item.Properties properties = new Item.Properties()
					.stacksTo(1)
					.rarity(def.rarity());
			if (def.fireResistant()) {
				properties = properties.fireResistant();
			}
			if (def.spell() != null) {
				properties = properties.component(
						SpellDataComponents.SPELL_CONTAINER, SpellContainers.forRelic(def.spell()));
			}
			// The item is registered under the Def id, and the Def stays attached to the item for
			// its runtime behaviour.
			Item item = Registry.register(BuiltInRegistries.ITEM, def.id(), new BlightcallerCurioItem(properties, def));
			items.add(item);
		}
		// Add the items to the Blightcaller creative tab
		PlatformEvents.onItemGroupModify(BlightcallerItems.TAB_KEY, (content, flags) -> items.forEach(content::accept));
	}
}
