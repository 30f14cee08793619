// Stand-in for Minecraft's Mob: a living entity with a move control (no AI in the stand-in).
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft's Mob, keeps only a move control, with no navigation, look or jump control, or
 * goal selectors.
 */
public abstract class Mob extends LivingEntity {
    protected MoveControl moveControl;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.moveControl = new MoveControl(this);
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }
}
