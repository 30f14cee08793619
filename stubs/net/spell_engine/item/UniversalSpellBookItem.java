// Stand-in for Spell Engine's UniversalSpellBookItem: a spell book whose spells are a spell tag.
package net.spell_engine.item;

import java.util.List;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.spell_engine.api.spell.Spell;
import net.spell_engine.api.spell.SpellDataComponents;
import net.spell_engine.api.spell.container.SpellContainer;

public class UniversalSpellBookItem extends Item {
    public UniversalSpellBookItem(Item.Properties properties) {
        super(properties);
    }

    /** Makes the stack a book of the tag's spells; false when the stack is not a universal spell book. */
    public static boolean applyFromTag(ItemStack stack, TagKey<Spell> tag) {
        if (!(stack.getItem() instanceof UniversalSpellBookItem)) {
            return false;
        }
        stack.set(SpellDataComponents.SPELL_CONTAINER,
                new SpellContainer(SpellContainer.ContentType.BOOK, "#" + tag.location(), List.of()));
        return true;
    }
}
