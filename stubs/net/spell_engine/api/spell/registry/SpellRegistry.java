// Stand-in for Spell Engine's SpellRegistry: the data-pack registry of spells, and Gson parsing of spell files.
package net.spell_engine.api.spell.registry;

import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.spell_engine.api.spell.Spell;

public final class SpellRegistry {
    public static final ResourceKey<Registry<Spell>> KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("spell_engine", "spell"));
    /** Folder of the spell files in a data pack: data/<namespace>/spell/<path>.json. */
    public static final String DIRECTORY = "spell";
    public static final Gson GSON = new GsonBuilder().create();

    private SpellRegistry() {}

    /** The spell registry of the level, empty when the level has none. */
    public static Registry<Spell> from(Level level) {
        return level.registryAccess().registry(KEY).orElseGet(() -> new MappedRegistry<>(KEY));
    }

    public static Stream<Holder.Reference<Spell>> stream(Level level) {
        return from(level).holders();
    }

    /** Reads one spell file. */
    public static Spell parse(JsonElement json) {
        return GSON.fromJson(json, Spell.class);
    }

    /** Builds a spell registry from parsed files, keyed by spell id. */
    public static MappedRegistry<Spell> build(Map<ResourceLocation, JsonElement> files) {
        MappedRegistry<Spell> registry = new MappedRegistry<>(KEY);
        files.forEach((id, json) -> registry.register(ResourceKey.create(KEY, id), parse(json)));
        return registry;
    }
}
