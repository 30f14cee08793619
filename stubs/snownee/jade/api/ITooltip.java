// Stand-in for Jade's ITooltip: the tooltip being built, line by line.
package snownee.jade.api;

import java.util.List;

import net.minecraft.network.chat.Component;
import snownee.jade.api.ui.IElement;
import snownee.jade.api.ui.IElementHelper;

public interface ITooltip {
    /** Appends a new line made of the given elements. */
    void add(List<IElement> line);

    default void add(IElement element) {
        add(List.of(element));
    }

    default void add(Component text) {
        add(IElementHelper.get().text(text));
    }
}
