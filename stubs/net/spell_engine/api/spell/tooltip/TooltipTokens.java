// Stand-in for Spell Engine's TooltipTokens: custom description appenders per spell id, and number formatting.
package net.spell_engine.api.spell.tooltip;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.spell_engine.api.spell.Spell;

import org.jetbrains.annotations.Nullable;

public final class TooltipTokens {
    private static final Map<ResourceLocation, Function<Args, String>> CUSTOM = new HashMap<>();

    private TooltipTokens() {}

    public record Args(String description, Holder<Spell> spellEntry, @Nullable Player player) {}

    public static void registerCustom(ResourceLocation spellId, Function<Args, String> appender) {
        CUSTOM.put(spellId, appender);
    }

    @Nullable
    public static Function<Args, String> customFor(ResourceLocation spellId) {
        return CUSTOM.get(spellId);
    }

    /** The number without trailing zeros, at most two decimals: 2.0 gives "2", 0.25 gives "0.25". */
    public static String formattedNumber(float number) {
        if (number == Math.rint(number)) {
            return Long.toString((long) number);
        }
        String text = String.format(java.util.Locale.ROOT, "%.2f", number);
        while (text.endsWith("0")) {
            text = text.substring(0, text.length() - 1);
        }
        return text.endsWith(".") ? text.substring(0, text.length() - 1) : text;
    }
}
