// Stand-in for Spell Engine's TooltipTokens: custom description appenders per spell id, a spell's tooltip lines, and
// number formatting.
package net.spell_engine.api.spell.tooltip;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.spell_engine.api.spell.Spell;
import net.spell_engine.api.spell.registry.SpellRegistry;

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

    /**
     * The spell's name and description, from the keys spell.&lt;ns&gt;.&lt;path&gt;.name / .description; the
     * description as the spell's custom appender leaves it, for the local player, when the client has the spell.
     */
    public static List<Component> spellDetails(ResourceLocation spellId) {
        String key = "spell." + spellId.getNamespace() + "." + spellId.getPath();
        String description = I18n.get(key + ".description");
        Minecraft mc = Minecraft.getInstance();
        var custom = customFor(spellId);
        var spell = mc.level == null ? null : mc.level.registryAccess().registry(SpellRegistry.KEY).flatMap(r -> r.getHolder(spellId)).orElse(null);
        if (custom != null && spell != null) description = custom.apply(new Args(description, spell, mc.player));
        return List.of(Component.translatable(key + ".name"), Component.literal(description));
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
