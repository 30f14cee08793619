// Stand-in for Skill Tree's TranslationUtil: description resolvers keyed by skill id, and a spell's detail lines.
package net.skill_tree_rpgs.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class TranslationUtil {
    /** Skill id to a supplier of description lines (raw List, as the callers cast their suppliers). */
    @SuppressWarnings("rawtypes")
    public static final Map<String, Supplier<List>> resolvers = new HashMap<>();

    private TranslationUtil() {
    }

    /** The spell's name and description lines, from the keys spell.&lt;ns&gt;.&lt;path&gt;.name / .description. */
    public static List<Component> resolveSpellDetails(ResourceLocation spellId) {
        String key = "spell." + spellId.getNamespace() + "." + spellId.getPath();
        return List.of(Component.translatable(key + ".name"), Component.translatable(key + ".description"));
    }
}
