// Stand-in for Spell Engine's Effects: registers configurable status effects in the mob effect registry.
package net.spell_engine.api.effect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.spell_engine.rpg_series.config.EffectConfig;

import org.jetbrains.annotations.Nullable;

public final class Effects {
    private Effects() {}

    public static class Entry {
        public final ResourceLocation id;
        public final String title;
        public final String description;
        public final CustomStatusEffect effect;
        public final EffectConfig config;
        /** The registered effect, set by {@link #register}. */
        @Nullable public Holder<MobEffect> entry;

        public Entry(ResourceLocation id, String title, String description, CustomStatusEffect effect, EffectConfig config) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.effect = effect;
            this.config = config;
        }
    }

    /**
     * Registers every entry. The config map (keyed by effect id) is filled with each entry's defaults when it
     * has none, and the effect takes its attribute modifiers from the map's value.
     */
    public static void register(List<Entry> entries, @Nullable Map<String, EffectConfig> configs) {
        for (Entry entry : entries) {
            String key = entry.id.toString();
            EffectConfig config = entry.config;
            if (configs != null) {
                EffectConfig stored = configs.get(key);
                if (stored == null) {
                    configs.put(key, entry.config);
                } else {
                    config = stored;
                }
            }
            List<CustomStatusEffect.Configured> modifiers = new ArrayList<>();
            for (var attribute : config.selectedAttributes()) {
                ResourceLocation attributeId = ResourceLocation.tryParse(attribute.attribute);
                if (attributeId == null) {
                    continue;
                }
                BuiltInRegistries.ATTRIBUTE.getHolder(attributeId).ifPresent(holder -> modifiers.add(
                        new CustomStatusEffect.Configured(holder, new AttributeModifier(
                                entry.id.withSuffix("/" + attributeId.getPath()), attribute.value, attribute.operation))));
            }
            entry.effect.setConfiguredModifiers(modifiers);
            if (entry.entry == null) {
                entry.entry = BuiltInRegistries.MOB_EFFECT.getHolder(entry.id)
                        .<Holder<MobEffect>>map(h -> h)
                        .orElseGet(() -> Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, entry.id, entry.effect));
            }
        }
    }
}
