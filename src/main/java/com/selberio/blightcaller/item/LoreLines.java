package com.selberio.blightcaller.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

/**
 * Tooltip lore lines for an item: the .lore translation key, rendered in italic gold.
 */
public final class LoreLines {

    private LoreLines() {
    }

    /** Lore lines for the item key: .lore, plus .lore2 when the current language has it. */
    public static List<Component> of(String itemKey) {
        // There are at most two lines.
        List<Component> lines = new ArrayList<>(2);
        // The first line is added whether or not its key is translated.
        lines.add(line(itemKey + ".lore"));
        String second = itemKey + ".lore2";
        // Checked against the current language, so .lore2 appears only where that language defines
        // it.
        if (Language.getInstance().has(second)) {
            lines.add(line(second));
        }
        return lines;
    }

    private static Component line(String key) {
        return Component.translatable(key).withStyle(ChatFormatting.ITALIC, ChatFormatting.GOLD);
    }
}
