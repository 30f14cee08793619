// Stand-in for Spell Engine's RPG Series conditional attributes: attributes used only while a mod is loaded.
package net.spell_engine.rpg_series.config;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

public class ConditionalAttributes {
    /** Id of the mod that must be loaded; null = always. */
    @Nullable public String required_mod;
    public List<AttributeModifier> attributes = new ArrayList<>();

    public boolean isSatisfied() {
        if (required_mod == null || required_mod.isBlank()) {
            return true;
        }
        ModList mods = ModList.get();
        return mods != null && mods.isLoaded(required_mod);
    }

    /** The attributes of the first satisfied entry, or {@code fallback}. */
    static List<AttributeModifier> select(@Nullable List<ConditionalAttributes> conditional, List<AttributeModifier> fallback) {
        if (conditional != null) {
            for (ConditionalAttributes entry : conditional) {
                if (entry != null && entry.isSatisfied()) {
                    return entry.attributes == null ? List.of() : entry.attributes;
                }
            }
        }
        return fallback == null ? List.of() : fallback;
    }
}
