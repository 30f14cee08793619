// Stand-in for Jade's IJadeProvider: a provider's id and its order among the others.
package snownee.jade.api;

import net.minecraft.resources.ResourceLocation;

public interface IJadeProvider {
    ResourceLocation getUid();

    /** Lower runs first. */
    default int getDefaultPriority() {
        return 0;
    }
}
