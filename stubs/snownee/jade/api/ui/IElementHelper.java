// Stand-in for Jade's IElementHelper: builds the standard text and spacer elements.
package snownee.jade.api.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec2;
import snownee.jade.api.theme.IThemeHelper;

public interface IElementHelper {
    IElementHelper INSTANCE = new IElementHelper() {};

    static IElementHelper get() {
        return INSTANCE;
    }

    /** One line of text, as wide as the font makes it. */
    default IElement text(Component text) {
        return new Element() {
            @Override
            public Vec2 getSize() {
                var font = Minecraft.getInstance().font;
                return new Vec2(font.width(text), font.lineHeight);
            }

            @Override
            public void render(GuiGraphics graphics, float x, float y, float maxX, float maxY) {
                // Nothing is drawn here: the display helper only records the text's string in the
                // font's drawn list, unlike Jade, which draws the text on screen.
                IDisplayHelper.get().drawText(graphics, text, x, y, IThemeHelper.get().getNormalColor());
            }

            @Override
            public String getMessage() {
                return text.getString();
            }
        };
    }

    /** Empty space of the given size. */
    default IElement spacer(int width, int height) {
        return new Element() {
            @Override
            public Vec2 getSize() {
                return new Vec2(width, height);
            }

            @Override
            public void render(GuiGraphics graphics, float x, float y, float maxX, float maxY) {
            }
        };
    }
}
