// Stand-in for the Runes mod: only its Soul rune item, runes:soul_stone.
package net.runes;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Set up by the launcher when the mod runs, like the real mod's constructor. */
public final class RunesMod {
    private RunesMod() {}

    public static void init(IEventBus modBus) {
        modBus.addListener(RegisterEvent.class, event -> event.register(Registries.ITEM,
                ResourceLocation.fromNamespaceAndPath("runes", "soul_stone"), () -> new Item(new Item.Properties())));
    }
}
