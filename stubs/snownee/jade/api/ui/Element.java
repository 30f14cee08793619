// Stand-in for Jade's Element: base class of tooltip elements.
package snownee.jade.api.ui;

public abstract class Element implements IElement {
    @Override
    public String getMessage() {
        return null;
    }
}
