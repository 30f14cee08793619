// Stand-in for Spell Engine's SpellContainers: factories of the common container kinds.
package net.spell_engine.api.spell.container;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class SpellContainers {
    private SpellContainers() {}

    /** An empty container of a magic weapon; spells are added with withSpellId. */
    public static SpellContainer forMagicWeapon() {
        return new SpellContainer(SpellContainer.ContentType.MAGIC, null, List.of());
    }

    /** A relic container granting the one spell. */
    public static SpellContainer forRelic(ResourceLocation spellId) {
        return new SpellContainer(SpellContainer.ContentType.RELIC, null, List.of(spellId.toString()));
    }
}
