// Stand-in for Minecraft's CreativeModeTab: a title, a lazily built icon, and the display items
// collected when the contents are built.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final List<ItemStack> displayItems = new ArrayList<>();
    private @Nullable ItemStack iconItemStack;

    private CreativeModeTab(Component displayName, Supplier<ItemStack> iconGenerator) {
        this.displayName = displayName;
        this.iconGenerator = iconGenerator;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Component getDisplayName() {
        return displayName;
    }

    /**
     * Rebuilds the display items from each generator (content added to this tab from outside), in
     * order. Empty stacks are skipped.
     */
    public void buildContents(ItemDisplayParameters parameters, List<DisplayItemsGenerator> extra) {
        displayItems.clear();
        Output output = stack -> {
            // Any other stack is taken, duplicates and counts above 1 included, while Minecraft's
            // builder rejects a count other than 1 or a stack already added.
            if (!stack.isEmpty()) displayItems.add(stack);
        };
        for (DisplayItemsGenerator generator : extra) {
            generator.accept(parameters, output);
        }
    }

    public void buildContents(ItemDisplayParameters parameters) {
        buildContents(parameters, List.of());
    }

    public List<ItemStack> getDisplayItems() {
        return Collections.unmodifiableList(displayItems);
    }

    public boolean contains(ItemStack stack) {
        for (ItemStack shown : displayItems) {
            // Only the item is compared, while Minecraft also compares the stack's components.
            if (shown.getItem() == stack.getItem()) return true;
        }
        return false;
    }

    /** Receives the stacks a tab shows. */
    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack);

        default void accept(ItemLike item) {
            accept(new ItemStack(item));
        }
    }

    /** Fills a tab's contents. */
    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    /** What content generation may look at: the registries and whether the viewer has operator rights. */
    public record ItemDisplayParameters(HolderLookup.Provider holders, boolean hasPermissions) {
    }

    public static class Builder {
        private Component displayName = Component.empty();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;

        public Builder title(Component displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder icon(Supplier<ItemStack> iconGenerator) {
            this.iconGenerator = iconGenerator;
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab(displayName, iconGenerator);
        }
    }
}
