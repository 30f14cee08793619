// Stand-in for Spell Engine's SpellContainer: the spells an item grants, as an immutable value stored in a data component.
package net.spell_engine.api.spell.container;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * @param content what the container holds (magic weapon, relic, spell book, scroll)
 * @param pool    a spell tag ("#namespace:path") the container's spells come from, or null
 * @param spell_ids the spell ids, in order
 */
public record SpellContainer(ContentType content, @Nullable String pool, List<String> spell_ids) {
    public enum ContentType { MAGIC, RELIC, BOOK, SCROLL }

    public SpellContainer {
        spell_ids = List.copyOf(spell_ids);
    }

    public static final SpellContainer EMPTY = new SpellContainer(ContentType.MAGIC, null, List.of());

    /** A copy with the spell id added at the end. */
    public SpellContainer withSpellId(ResourceLocation spellId) {
        return withSpellId(spellId.toString());
    }

    public SpellContainer withSpellId(String spellId) {
        List<String> ids = new ArrayList<>(spell_ids);
        if (!ids.contains(spellId)) {
            ids.add(spellId);
        }
        return new SpellContainer(content, pool, ids);
    }

    public boolean isEmpty() {
        return spell_ids.isEmpty() && pool == null;
    }
}
