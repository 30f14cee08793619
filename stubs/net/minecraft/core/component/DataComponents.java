// Stand-in for Minecraft's DataComponents: the vanilla item components the stand-ins use, registered
// into BuiltInRegistries.DATA_COMPONENT_TYPE when this class loads.
package net.minecraft.core.component;

import java.util.Locale;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Rarity;

public final class DataComponents {
    /**
     * These integer components use plain Codec.INT, so any int decodes, unlike Minecraft, which
     * holds stack size to 1 through 99, max damage above zero and damage at zero or more.
     */
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size",
            DataComponentType.<Integer>builder().persistent(Codec.INT));
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage",
            DataComponentType.<Integer>builder().persistent(Codec.INT));
    public static final DataComponentType<Integer> DAMAGE = register("damage",
            DataComponentType.<Integer>builder().persistent(Codec.INT));
    public static final DataComponentType<Rarity> RARITY = register("rarity",
            DataComponentType.<Rarity>builder().persistent(Codec.STRING.xmap(
                    name -> Rarity.valueOf(name.toUpperCase(Locale.ROOT)),
                    rarity -> rarity.name().toLowerCase(Locale.ROOT))));

    private DataComponents() {}

    private static <T> DataComponentType<T> register(String path, DataComponentType.Builder<T> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(path), builder.build());
    }
}
