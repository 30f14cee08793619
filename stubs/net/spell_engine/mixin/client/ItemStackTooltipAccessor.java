// Stand-in for Spell Engine's ItemStackTooltipAccessor (an invoker mixed into ItemStack): one attribute modifier tooltip line.
package net.spell_engine.mixin.client;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public interface ItemStackTooltipAccessor {
    /**
     * Emits "+N Name" (blue) or "-N Name" (red) in the key form {@code attribute.modifier.plus|take.<op>};
     * multiplied operations show percent.
     */
    default void spellEngine_appendAttributeModifierTooltip(Consumer<Component> output, @Nullable Player player,
                                                           Holder<Attribute> attribute, AttributeModifier modifier) {
        // Unlike vanilla ItemStack, this stub ignores player (no green base attack damage or speed
        // line) and does not scale knockback resistance by 10.
        double amount = modifier.amount();
        if (modifier.operation() != AttributeModifier.Operation.ADD_VALUE) amount *= 100;
        if (amount == 0) return;
        String number = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(Math.abs(amount));
        int op = modifier.operation().ordinal();
        Component name = Component.translatable(attribute.value().getDescriptionId());
        output.accept(amount > 0
                ? Component.translatable("attribute.modifier.plus." + op, number, name).withStyle(ChatFormatting.BLUE)
                : Component.translatable("attribute.modifier.take." + op, number, name).withStyle(ChatFormatting.RED));
    }
}
