// Stand-in for Jade's tooltip: keeps the lines as lists of elements.
package snownee.jade.impl;

import java.util.ArrayList;
import java.util.List;

import snownee.jade.api.ITooltip;
import snownee.jade.api.ui.IElement;

public class Tooltip implements ITooltip {
    public final List<List<IElement>> lines = new ArrayList<>();

    @Override
    public void add(List<IElement> line) {
        lines.add(List.copyOf(line));
    }
}
