// Stand-in for Spell Engine's ScrollItem: an item that holds one spell in its spell container.
package net.spell_engine.item;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.spell_engine.api.spell.Spell;
import net.spell_engine.api.spell.SpellDataComponents;
import net.spell_engine.api.spell.container.SpellContainer;

import org.jetbrains.annotations.Nullable;

public class ScrollItem extends Item {
    public ScrollItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * Writes a scroll container with the spell onto the stack; the pool records the tag the spell came
     * from. Returns false when the spell has no id.
     */
    public static boolean applySpell(ItemStack stack, Holder<Spell> spell, @Nullable TagKey<Spell> pool) {
        var key = spell.unwrapKey();
        if (key.isEmpty()) {
            return false;
        }
        stack.set(SpellDataComponents.SPELL_CONTAINER, new SpellContainer(SpellContainer.ContentType.SCROLL,
                pool == null ? null : "#" + pool.location(), List.of(key.get().location().toString())));
        return true;
    }
}
