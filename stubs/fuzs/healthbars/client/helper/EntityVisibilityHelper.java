// Stand-in for Health Bars' EntityVisibilityHelper: whether an entity may show a bar to the player.
package fuzs.healthbars.client.helper;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityVisibilityHelper {
    /** Same level, alive, not invisible; with {@code inRange}, also within 64 blocks of the camera. */
    public static boolean isEntityVisible(Level level, LivingEntity entity, Player player, float partialTick,
                                          EntityRenderDispatcher dispatcher, boolean inRange) {
        return entity.level() == level && entity.isAlive() && !entity.isInvisible() && entity != player
                && (!inRange || dispatcher.distanceToSqr(entity) <= 64 * 64);
    }
}
