// Stand-in for Health Bars' PickEntityHandler: the entity under the crosshair, as the client last picked it.
package fuzs.healthbars.client.handler;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public class PickEntityHandler {
    public static @Nullable Entity getCrosshairPickEntity() {
        return Minecraft.getInstance().crosshairPickEntity;
    }
}
