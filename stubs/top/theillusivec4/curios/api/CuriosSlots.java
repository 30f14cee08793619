// Stand-in for Curios' curio inventory: the curio slots of each entity and what putting an item in them does.
package top.theillusivec4.curios.api;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.type.capability.ICurioItem;

/** One slot of each type an entity has; an item fits a slot when it is in the item tag {@code curios:<slot>}. */
public final class CuriosSlots {
    private static final Map<EntityType<?>, Set<String>> ENTITY_SLOTS = new LinkedHashMap<>();
    private static final Map<LivingEntity, Map<String, ItemStack>> WORN = new WeakHashMap<>();

    private CuriosSlots() {}

    /** Loader plumbing: the entity-slot files {@code {"entities": [ids], "slots": [slot ids]}}, added together. */
    public static void load(Iterable<JsonElement> files) {
        ENTITY_SLOTS.clear();
        for (JsonElement file : files) {
            var json = file.getAsJsonObject();
            for (JsonElement entity : json.getAsJsonArray("entities")) {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(entity.getAsString()));
                if (type == null) continue;
                for (JsonElement slot : json.getAsJsonArray("slots")) {
                    ENTITY_SLOTS.computeIfAbsent(type, t -> new LinkedHashSet<>()).add(slot.getAsString());
                }
            }
        }
    }

    public static Set<String> slotsOf(LivingEntity entity) {
        return ENTITY_SLOTS.getOrDefault(entity.getType(), Set.of());
    }

    public static ItemStack get(LivingEntity entity, String slot) {
        return WORN.getOrDefault(entity, Map.of()).getOrDefault(slot, ItemStack.EMPTY);
    }

    /**
     * Puts the stack in the entity's slot, or refuses (false) when the entity has no such slot, the item
     * does not fit it, or the worn item may not be taken off. The worn item's attribute modifiers go and
     * the new one's come (id {@code curios:<slot>/0}), then the new item's onEquip runs.
     */
    public static boolean set(LivingEntity entity, String slot, ItemStack stack) {
        if (!slotsOf(entity).contains(slot)) return false;
        var tag = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("curios", slot));
        // Only the slot's own tag is checked here, whereas Curios also accepts items tagged
        // curios:curio in any slot, runs the slot's validators and asks the item's canEquip.
        if (!stack.isEmpty() && !BuiltInRegistries.ITEM.wrapAsHolder(stack.getItem()).is(tag)) return false;
        SlotContext context = new SlotContext(slot, entity, 0);
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("curios", slot + "/0");
        ItemStack old = get(entity, slot);
        if (old.getItem() instanceof ICurioItem curio) {
            if (!curio.canUnequip(context, old)) return false;
            curio.getAttributeModifiers(context, id, old).forEach((attribute, modifier) -> {
                AttributeInstance instance = entity.getAttribute(attribute);
                if (instance != null) instance.removeModifier(modifier.id());
            });
        }
        // The replaced item's onUnequip is never called here, whereas Curios calls it when a worn
        // item is swapped out.
        WORN.computeIfAbsent(entity, e -> new LinkedHashMap<>()).put(slot, stack);
        if (stack.getItem() instanceof ICurioItem curio) {
            curio.getAttributeModifiers(context, id, stack).forEach((attribute, modifier) -> {
                AttributeInstance instance = entity.getAttribute(attribute);
                if (instance != null && !instance.hasModifier(modifier.id())) instance.addTransientModifier(modifier);
            });
            curio.onEquip(context, old, stack);
        }
        return true;
    }
}
