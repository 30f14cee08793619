package com.selberio.blightcaller.item;

import com.selberio.blightcaller.Blightcaller;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Upgrade crystal item whose tooltip names the item it applies to. */
public class UpgradeCrystalItem extends Item {
    /**
     * Reuses the vanilla smithing template key, so the "Applies to:" header comes from vanilla
     * translations. makeDescriptionId gives "item.minecraft.smithing_template.applies_to".
     */
    private static final Component APPLIES_TO = Component
            .translatable(Util.makeDescriptionId("item", ResourceLocation.withDefaultNamespace("smithing_template.applies_to")))
            .withStyle(ChatFormatting.GRAY);
    private static final Component HINT = Component
            .translatable(Util.makeDescriptionId("item", Blightcaller.id("upgrade_crystal.hint")))
            .withStyle(ChatFormatting.GRAY);

    private final Component appliesTo;

    /** {@code target} names the item this crystal upgrades. */
    public UpgradeCrystalItem(Item.Properties props, String target) {
        super(props);
        // Built once per item instance. A key with no translation is shown as the raw key.
        this.appliesTo = Component.translatable(appliesToKey(target));
    }

    /** The translation key naming the item a crystal of this {@code target} upgrades. */
    public static String appliesToKey(String target) {
        // makeDescriptionId joins as item.<namespace>.<path>, so target "sword" yields
        // "item.<namespace>.upgrade_crystal.sword.applies_to".
        return Util.makeDescriptionId("item", Blightcaller.id("upgrade_crystal." + target + ".applies_to"));
    }

    // Laid out like the vanilla smithing template tooltip: hint, blank line, "Applies to:" header, target.
    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltipLines,
                                TooltipFlag tooltipFlag) {
        super.appendHoverText(stack, context, tooltipLines, tooltipFlag);
        tooltipLines.add(HINT);
        tooltipLines.add(CommonComponents.EMPTY);
        tooltipLines.add(APPLIES_TO);
        // The leading space indents the target under the header. Blue styles the whole line.
        tooltipLines.add(CommonComponents.space().append(this.appliesTo).withStyle(ChatFormatting.BLUE));
    }
}
