package com.selberio.blightcaller.curse;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps the attribute modifiers of the curse effects in line with the curse entries of an entity.
 */
public final class CurseModifiers {
    /**
     * This is filled on the first sync and never refreshed. Curse effects registered after that
     * point are not covered.
     */
    private static List<Holder<MobEffect>> withModifiers; // cache

    private CurseModifiers() {}

    /**
     * Applies the modifiers of every curse that has entries on the entity and removes those
     * of every curse that has none.
     *
     * @param data {@code null} = remove all modifiers
     */
    public static void sync(LivingEntity entity, @Nullable CurseData data) {
        for (Holder<MobEffect> curse : cursesWithModifiers()) {
            if (curse.value() instanceof CurseEffect effect) {
                ResourceLocation id = Curses.id(curse);
                // No data, or no entries for this curse, removes its modifiers. Otherwise they are
                // applied at the amplifier that the data reports for this curse.
                if (data == null || data.entries(id).isEmpty()) {
                    effect.removeModifiers(entity);
                } else {
                    effect.applyModifiers(entity, data.amplifier(id));
                }
            }
        }
    }

    /**
     * Removes all curse modifiers from the entity.
     */
    public static void removeAll(LivingEntity entity) {
        // Null data takes the removal branch for every curse that carries modifiers.
        sync(entity, null);
    }

    /**
     * All registered curse effects that carry modifiers, collected once.
     */
    private static List<Holder<MobEffect>> cursesWithModifiers() {
        if (withModifiers == null) {
            List<Holder<MobEffect>> list = new ArrayList<>();
            BuiltInRegistries.MOB_EFFECT.holders().forEach(holder -> {
                if (holder.value() instanceof CurseEffect effect && effect.hasModifiers()) {
                    list.add(holder);
                }
            });
            // The cached list is an unmodifiable copy and cannot change after it is built.
            withModifiers = List.copyOf(list);
        }
        return withModifiers;
    }
}
