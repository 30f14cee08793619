// Stand-in for Jade's IElement: one piece of a tooltip line with a size, a drawing and a narration.
package snownee.jade.api.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec2;

public interface IElement {
    Vec2 getSize();

    void render(GuiGraphics graphics, float x, float y, float maxX, float maxY);

    /** The narrated text, or null for none. */
    String getMessage();
}
