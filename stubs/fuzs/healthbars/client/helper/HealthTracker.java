// Stand-in for Health Bars' HealthTracker: per-entity snapshot of name and health for the bars.
package fuzs.healthbars.client.helper;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class HealthTracker {
    private static final Map<LivingEntity, HealthTracker> TRACKERS = new WeakHashMap<>();

    private final LivingEntity entity;
    private EntityDataCache data;

    private HealthTracker(LivingEntity entity) {
        this.entity = entity;
        update();
    }

    /** The entity's tracker, created on first use; {@code update} refreshes its snapshot now. */
    public static HealthTracker getHealthTracker(LivingEntity entity, boolean update) {
        HealthTracker tracker = TRACKERS.get(entity);
        if (tracker == null) {
            TRACKERS.put(entity, tracker = new HealthTracker(entity));
        } else if (update) {
            tracker.update();
        }
        return tracker;
    }

    public void update() {
        data = new EntityDataCache(entity.getDisplayName(), entity.getMaxHealth(), entity.getHealth());
    }

    public EntityDataCache getData() {
        return data;
    }

    public record EntityDataCache(Component displayName, float maxHealth, float health) {
        /** "health/max", whole numbers rounded up. */
        public Component getHealthComponent() {
            return Component.literal((int) Math.ceil(health) + "/" + (int) Math.ceil(maxHealth));
        }
    }
}
