// Stand-in for Minecraft's Util: description-id building.
package net.minecraft;

import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public final class Util {
    private Util() {
    }

    /** "type.namespace.path" with slashes in the path turned into dots. */
    public static String makeDescriptionId(String type, @Nullable ResourceLocation id) {
        if (id == null) {
            return type + ".unregistered_sadface";
        }
        return type + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }
}
