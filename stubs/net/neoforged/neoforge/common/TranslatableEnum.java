// Stand-in for NeoForge's TranslatableEnum: an enum config constant that names itself with a translated component.
package net.neoforged.neoforge.common;

import net.minecraft.network.chat.Component;

public interface TranslatableEnum {
    Component getTranslatedName();
}
