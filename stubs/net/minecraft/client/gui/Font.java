// Stand-in for Minecraft's Font: fixed 6-pixel glyph advance, 9-pixel lines; drawn text is
// recorded instead of drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public class Font {
    public final int lineHeight = 9;
    /** Every text drawn, in order. */
    public final List<String> drawn = new ArrayList<>();

    /**
     * Section-sign codes are counted too; Minecraft skips them, so "§cHi" is 24 pixels here but
     * only as wide as "Hi" there.
     */
    public int width(String text) {
        return text.codePointCount(0, text.length()) * 6;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public void drawInBatch8xOutline(FormattedCharSequence text, float x, float y, int color, int outlineColor,
                                     Matrix4f pose, MultiBufferSource buffers, int light) {
        drawn.add(text.text());
    }
}
