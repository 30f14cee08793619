// Stand-in for Spell Engine's RPG Series EffectConfig: the attribute modifiers of an effect or trinket.
package net.spell_engine.rpg_series.config;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class EffectConfig {
    public static final EffectConfig EMPTY = new EffectConfig(List.of());

    public List<AttributeModifier> attributes = new ArrayList<>();
    /** Alternatives used when their condition holds; null = none. */
    @Nullable public List<ConditionalAttributes> conditional_attributes;

    public EffectConfig() {}

    public EffectConfig(List<AttributeModifier> attributes) {
        this.attributes = new ArrayList<>(attributes);
    }

    /** The attributes of the first satisfied conditional entry, otherwise {@link #attributes}. */
    public List<AttributeModifier> selectedAttributes() {
        return ConditionalAttributes.select(conditional_attributes, attributes);
    }
}
