// Stand-in for Minecraft's ChatFormatting: the colour and style codes the project applies to text.
package net.minecraft;

/**
 * Five codes only; Minecraft also has the other colours, styles and RESET.
 */
public enum ChatFormatting {
    BLUE('9', false),
    GRAY('7', false),
    GOLD('6', false),
    RED('c', false),
    ITALIC('o', true);

    private final char code;
    private final boolean format;

    ChatFormatting(char code, boolean format) {
        this.code = code;
        this.format = format;
    }

    public boolean isColor() {
        return !format;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
