// Stand-in for Jade's IDisplayHelper: tooltip opacity and text drawing (text is recorded by the font).
package snownee.jade.api.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public interface IDisplayHelper {
    IDisplayHelper INSTANCE = new IDisplayHelper() {};

    static IDisplayHelper get() {
        return INSTANCE;
    }

    /** The tooltip background opacity, 0..1. */
    default float opacity() {
        return 1f;
    }

    default void drawText(GuiGraphics graphics, Component text, float x, float y, int color) {
        Minecraft.getInstance().font.drawn.add(text.getString());
    }
}
