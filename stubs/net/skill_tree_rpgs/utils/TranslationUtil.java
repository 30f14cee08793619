// Stand-in for Skill Tree's TranslationUtil: description resolvers keyed by skill id, and a spell's detail lines.
package net.skill_tree_rpgs.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.spell_engine.api.spell.registry.SpellRegistry;
import net.spell_engine.api.spell.tooltip.TooltipTokens;

public final class TranslationUtil {
    /** Skill id to a supplier of description lines (raw List, as the callers cast their suppliers). */
    @SuppressWarnings("rawtypes")
    public static final Map<String, Supplier<List>> resolvers = new HashMap<>();

    private TranslationUtil() {
    }

    /**
     * The spell's name and description lines, from the keys spell.&lt;ns&gt;.&lt;path&gt;.name / .description; the
     * description as the spell's tooltip appender leaves it, for the local player, when the client has the spell.
     */
    public static List<Component> resolveSpellDetails(ResourceLocation spellId) {
        String key = "spell." + spellId.getNamespace() + "." + spellId.getPath();
        String description = I18n.get(key + ".description");
        Minecraft mc = Minecraft.getInstance();
        var custom = TooltipTokens.customFor(spellId);
        var spell = mc.level == null ? null : mc.level.registryAccess().registry(SpellRegistry.KEY).flatMap(r -> r.getHolder(spellId)).orElse(null);
        if (custom != null && spell != null) description = custom.apply(new TooltipTokens.Args(description, spell, mc.player));
        return List.of(Component.translatable(key + ".name"), Component.literal(description));
    }
}
