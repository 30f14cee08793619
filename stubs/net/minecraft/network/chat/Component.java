// Stand-in for Minecraft's Component: chat text (literal or translatable) rendered through Language.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message {
    /** The plain text: translations resolved, styles dropped, siblings appended. */
    @Override
    String getString();

    MutableComponent copy();

    /** Client: the text as one line to draw (plain text here). */
    default FormattedCharSequence getVisualOrderText() {
        return new FormattedCharSequence(getString());
    }

    static MutableComponent literal(String text) {
        return MutableComponent.ofLiteral(text);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.ofTranslatable(key, args);
    }

    static MutableComponent empty() {
        return MutableComponent.ofLiteral("");
    }
}
