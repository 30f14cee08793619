// Stand-in for Health Bars' ClientConfig: the public options read by other mods (plain fields with defaults).
package fuzs.healthbars.config;

import java.util.Collection;
import java.util.HashSet;
import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class ClientConfig {
    public Supplier<Boolean> anyRendering = () -> true;
    public Supplier<Boolean> guiRendering = () -> true;
    public boolean levelRendering = true;
    public Collection<EntityType<?>> noHealthBarMobs = new HashSet<>();
    public Level level = new Level();
    public Gui gui = new Gui();

    public boolean isEntityAllowed(LivingEntity entity) {
        return entity.isAlive() && !noHealthBarMobs.contains(entity.getType());
    }

    /** Bar width: healthBarWidth steps (1..4), plus one more per 40 max health beyond 80 when scaling. */
    public static class BarConfig {
        public int healthBarWidth = 1;
        public boolean scaleBarWidthByHealth = true;
    }

    /** The bars above entities in the world. */
    public static class Level extends BarConfig {
        public double renderScale = 1.0;
        public boolean scaleWithDistance = true;
        public int offsetHeight = 0;
        public boolean renderTitleComponent = true;
        public boolean renderHealthComponent = true;
        public boolean renderSpriteComponent = true;
        public int maxRenderDistance = 48;
    }

    /** The element on screen for the entity under the crosshair. */
    public static class Gui extends BarConfig {
        public AnchorPoint anchorPoint = AnchorPoint.TOP_LEFT;
        public int offsetWidth = 2;
        public int offsetHeight = 2;
        public boolean renderEntityDisplay = true;
        public boolean renderAttributeComponents = true;
    }

    public enum AnchorPoint {
        TOP_LEFT, TOP_CENTER, TOP_RIGHT, CENTER_LEFT, CENTER, CENTER_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT
    }
}
