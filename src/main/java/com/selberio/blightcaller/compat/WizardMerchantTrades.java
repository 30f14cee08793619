/*
 * Appends three trades to the wizard merchant profession only: a rune item from the runes mod at
 * level 1, the blight wand at level 2 and the blight grimoire at level 5. Each trade is wrapped in
 * Switched. Whether an item exists and whether the config key allows the trade are therefore
 * decided each time an offer is rolled, not when the event fires, and either check failing gives a
 * null offer.
 */
package com.selberio.blightcaller.compat;

import com.selberio.blightcaller.config.BlightcallerConfig;
import com.selberio.blightcaller.item.BlightcallerItems;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;
import net.spell_engine.rpg_series.item.Weapon;

import org.jetbrains.annotations.Nullable;

/**
 * Adds Blightcaller trades to the wizard merchant of the Wizards mod. Only touches that profession, and can be turned
 * off via the {@link BlightcallerConfig#TRADES_WIZARD_MERCHANT} key.
 */
public final class WizardMerchantTrades {

	private static final ResourceLocation WIZARD_MERCHANT = ResourceLocation.fromNamespaceAndPath("wizards", "wizard_merchant");
	private static final ResourceLocation SOUL_RUNE = ResourceLocation.fromNamespaceAndPath("runes", "soul_stone");

	private WizardMerchantTrades() {}

	public static void onVillagerTrades(VillagerTradesEvent event) {
		// Other professions return here untouched. Only a profession whose registry key equals
		// wizards:wizard_merchant gets the trades.
		if (!WIZARD_MERCHANT.equals(BuiltInRegistries.VILLAGER_PROFESSION.getKey(event.getType()))) {
			return;
		}
		// The supplier runs inside Switched at offer time. A missing rune item yields a null
		// listing, so no offer is made.
		add(event, 1, () -> {
			var rune = runeItem();
			return rune == null ? null : new VillagerTrades.ItemsForEmeralds(rune, 2, 8, 128, 3, 0.1f);
		});
		add(event, 2, () -> {
			var wand = item(BlightcallerItems.wandBlight);
			return wand == null ? null : new VillagerTrades.ItemsForEmeralds(wand, 18, 1, 12, 18);
		});
		add(event, 5, () -> {
			var grimoire = item(BlightcallerItems.grimoireBlight);
			return grimoire == null ? null : new VillagerTrades.EnchantedItemForEmeralds(grimoire, 40, 3, 30, 0f);
		});
	}

	/**
	 * getTrades maps a merchant level to its list. If the map has no list for that level, the
	 * trade is silently skipped.
	 */
	private static void add(VillagerTradesEvent event, int level, Supplier<VillagerTrades.ItemListing> listing) {
		List<VillagerTrades.ItemListing> trades = event.getTrades().get(level);
		if (trades != null) {
			trades.add(new Switched(listing));
		}
	}

	private static @Nullable Item runeItem() {
		// Looking up an unregistered key in the item registry returns air, so an absent runes mod
		// maps to null here.
		Item item = BuiltInRegistries.ITEM.get(SOUL_RUNE);
		return item == Items.AIR ? null : item;
	}

	private static @Nullable Item item(@Nullable Weapon.Entry entry) {
		return entry == null ? null : entry.item();
	}

	/** Delegates to the real trade, but respects the config setting at runtime. */
	private record Switched(Supplier<VillagerTrades.ItemListing> listing) implements VillagerTrades.ItemListing {
		@Override
		public @Nullable MerchantOffer getOffer(Entity trader, RandomSource random) {
			// The key is read again on every roll, so toggling it affects new offers without
			// re-registering the trades.
			if (!BlightcallerConfig.get(BlightcallerConfig.TRADES_WIZARD_MERCHANT)) {
				return null;
			}
			VillagerTrades.ItemListing real = listing.get();
			return real == null ? null : real.getOffer(trader, random);
		}
	}
}
