// Stand-in for Spell Engine's CustomStatusEffect: a mob effect whose attribute modifiers come from a config.
package net.spell_engine.api.effect;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class CustomStatusEffect extends MobEffect {
    /** Configured modifiers; each is scaled by (amplifier + 1). */
    private final List<Configured> configured = new ArrayList<>();

    public CustomStatusEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    record Configured(Holder<Attribute> attribute, AttributeModifier modifier) {}

    void setConfiguredModifiers(List<Configured> modifiers) {
        configured.clear();
        configured.addAll(modifiers);
    }

    @Override
    public void createModifiers(int amplifier, BiConsumer<Holder<Attribute>, AttributeModifier> output) {
        super.createModifiers(amplifier, output);
        for (Configured entry : configured) {
            AttributeModifier m = entry.modifier();
            output.accept(entry.attribute(), new AttributeModifier(m.id(), m.amount() * (amplifier + 1), m.operation()));
        }
    }
}
