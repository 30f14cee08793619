// Stand-in for Minecraft's CommonComponents: shared empty and space text.
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component EMPTY = Component.empty();

    private CommonComponents() {
    }

    public static MutableComponent space() {
        return Component.literal(" ");
    }
}
