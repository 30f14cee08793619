// Stand-in for Jade's IThemeHelper: the tooltip theme's colours and styled text (a fixed dark theme).
package snownee.jade.api.theme;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public interface IThemeHelper {
    IThemeHelper INSTANCE = new IThemeHelper() {};

    static IThemeHelper get() {
        return INSTANCE;
    }

    default boolean isLightColorScheme() {
        return false;
    }

    /** ARGB colour of plain tooltip text. */
    default int getNormalColor() {
        return 0xFFA0A0A0;
    }

    default MutableComponent danger(Component text) {
        return text.copy().withStyle(ChatFormatting.RED);
    }
}
