// Stand-in for Minecraft's ItemStack: an item, a count and the stack's own copy of the item's components.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.spell_engine.api.spell.SpellDataComponents;
import net.spell_engine.api.spell.container.SpellContainer;
import net.spell_engine.api.spell.tooltip.TooltipTokens;

import org.jetbrains.annotations.Nullable;

public final class ItemStack implements net.spell_engine.mixin.client.ItemStackTooltipAccessor {
    public static final ItemStack EMPTY = new ItemStack();

    private final @Nullable Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    private ItemStack() {
        this.item = null;
        this.count = 0;
        this.components = new IdentityHashMap<>();
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
        this.components = new IdentityHashMap<>(this.item.components());
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = new IdentityHashMap<>(components);
    }

    public Component getHoverName() {
        // A custom name component is not looked at, while Minecraft shows it in place of the
        // item's name when the stack has one.
        return item == null ? Component.empty() : item.getName(this);
    }

    /**
     * The name, the item's own lines, the name and description lines of each spell it holds (Spell Engine's mixin adds
     * them), then NeoForge's ItemTooltipEvent may change them.
     */
    public List<Component> getTooltipLines(Item.TooltipContext context, @Nullable Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        // The name takes no rarity color and no enchantment, attribute or durability lines follow,
        // unlike Minecraft's tooltip.
        lines.add(getHoverName());
        if (item != null) item.appendHoverText(this, context, lines, flag);
        SpellContainer spells = get(SpellDataComponents.SPELL_CONTAINER);
        for (String spell : spells == null ? List.<String>of() : spells.spell_ids()) {
            List<Component> details = TooltipTokens.spellDetails(ResourceLocation.parse(spell));
            lines.add(details.get(0));
            for (String line : details.get(1).getString().split("\n")) lines.add(Component.literal(line));
        }
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(this, player, lines, flag));
        return lines;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, components);
    }

    // ---- components ----

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    /** Sets the component on this stack; returns the previous value. The empty stack takes no components. */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        if (this == EMPTY) return null;
        return value == null ? (T) components.remove(type) : (T) components.put(type, value);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY) return null;
        return (T) components.remove(type);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
