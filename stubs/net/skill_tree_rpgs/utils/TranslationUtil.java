// Stand-in for Skill Tree's TranslationUtil: description resolvers keyed by skill id, and a spell's detail lines.
package net.skill_tree_rpgs.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.spell_engine.api.spell.tooltip.TooltipTokens;

public final class TranslationUtil {
    /** Skill id to a supplier of description lines (raw List, as the callers cast their suppliers). */
    @SuppressWarnings("rawtypes")
    public static final Map<String, Supplier<List>> resolvers = new HashMap<>();

    private TranslationUtil() {
    }

    /** The spell's name and description lines, as Spell Engine's tooltip shows them. */
    public static List<Component> resolveSpellDetails(ResourceLocation spellId) {
        return TooltipTokens.spellDetails(spellId);
    }
}
