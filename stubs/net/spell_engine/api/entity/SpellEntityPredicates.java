// Stand-in for Spell Engine's SpellEntityPredicates: named entity predicates that spell JSON refers to, and one built in.
package net.spell_engine.api.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public final class SpellEntityPredicates {
    private static final Map<ResourceLocation, Predicate<Args>> PREDICATES = new HashMap<>();

    static {
        // Built in: the entity's type is in the entity type tag named by the param (e.g. "blightcaller:curse_resistant").
        register(ResourceLocation.fromNamespaceAndPath("spell_engine", "entity_type_tag"), args -> args.param() != null
                && ResourceLocation.tryParse(args.param()) != null
                && args.entity().getType().is(TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.parse(args.param()))));
    }

    private SpellEntityPredicates() {}

    /**
     * @param entity the entity tested (the impact's target)
     * @param other  the other party (the caster)
     * @param param  the predicate parameter from spell JSON, may be null
     */
    public record Args(Entity entity, @Nullable Entity other, @Nullable String param) {}

    public static void register(ResourceLocation id, Predicate<Args> predicate) {
        PREDICATES.put(id, predicate);
    }

    @Nullable
    public static Predicate<Args> get(ResourceLocation id) {
        return PREDICATES.get(id);
    }

    @Nullable
    public static Predicate<Args> get(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        return key == null ? null : PREDICATES.get(key);
    }
}
