// Stand-in for Spell Engine's SpellDataComponents: the item data components of spell containers and equipment sets.
package net.spell_engine.api.spell;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.spell_engine.api.spell.container.SpellContainer;

public final class SpellDataComponents {
    public static final DataComponentType<SpellContainer> SPELL_CONTAINER =
            register("spell_container", DataComponentType.<SpellContainer>builder().build());
    /** Id of the equipment set an item belongs to. */
    public static final DataComponentType<ResourceLocation> EQUIPMENT_SET =
            register("equipment_set", DataComponentType.<ResourceLocation>builder().build());

    private SpellDataComponents() {}

    private static <T> DataComponentType<T> register(String path, DataComponentType<T> type) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
                ResourceLocation.fromNamespaceAndPath("spell_engine", path), type);
    }
}
