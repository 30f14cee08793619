// Stand-in for NeoForge's EntityAttributeModificationEvent: mods add attributes to the default set of entity types.
package net.neoforged.neoforge.event.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class EntityAttributeModificationEvent extends Event implements IModBusEvent {
    private final BiPredicate<EntityType<?>, Holder<Attribute>> existing;
    private final Map<EntityType<?>, List<Holder<Attribute>>> added = new LinkedHashMap<>();

    /** @param existing answers whether a type's default attributes already hold an attribute */
    public EntityAttributeModificationEvent(BiPredicate<EntityType<?>, Holder<Attribute>> existing) {
        this.existing = existing;
    }

    public boolean has(EntityType<? extends LivingEntity> type, Holder<Attribute> attribute) {
        List<Holder<Attribute>> list = added.get(type);
        return existing.test(type, attribute) || (list != null && list.contains(attribute));
    }

    /** Adds the attribute with its default base value. */
    public void add(EntityType<? extends LivingEntity> type, Holder<Attribute> attribute) {
        List<Holder<Attribute>> list = added.computeIfAbsent(type, t -> new ArrayList<>());
        if (!list.contains(attribute)) {
            list.add(attribute);
        }
    }

    /** Loader plumbing: what listeners added, per entity type. */
    public Map<EntityType<?>, List<Holder<Attribute>>> getAdded() {
        return added;
    }
}
