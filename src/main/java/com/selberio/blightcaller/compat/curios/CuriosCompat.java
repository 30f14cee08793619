/*
 * Asks the mod list whether Curios is running and hands item registration on to CuriosItems;
 * registerItems makes no check of its own, so the loaded test comes first.
 */
package com.selberio.blightcaller.compat.curios;

import net.neoforged.fml.ModList;

/**
 * Entry point of the Curios integration. Curios classes are reached only through here, and only
 * when Curios is loaded.
 */
public final class CuriosCompat {

	public static final String MODID = "curios";

	private CuriosCompat() {}

	/** Whether the Curios mod is running. */
	public static boolean isLoaded() {
		return ModList.get().isLoaded(MODID);
	}

	/** Registers the trinket items; runs inside the item registration event. */
	public static void registerItems() {
		CuriosItems.register();
	}
}
