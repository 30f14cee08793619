// Stand-in for Spell Engine's PlatformEvents: creative tab content callbacks, kept per tab key.
package net.spell_engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;

public final class PlatformEvents {
    private static final Map<ResourceKey<CreativeModeTab>, List<ItemGroupModifier>> MODIFIERS = new LinkedHashMap<>();

    private PlatformEvents() {}

    public interface ItemGroupModifier {
        void modify(CreativeModeTab.Output content, CreativeModeTab.ItemDisplayParameters parameters);
    }

    /** Adds a callback that fills the tab when its contents are built. */
    public static void onItemGroupModify(ResourceKey<CreativeModeTab> tab, ItemGroupModifier modifier) {
        MODIFIERS.computeIfAbsent(tab, key -> new ArrayList<>()).add(modifier);
    }

    public static List<ItemGroupModifier> modifiersOf(ResourceKey<CreativeModeTab> tab) {
        return List.copyOf(MODIFIERS.getOrDefault(tab, List.of()));
    }
}
