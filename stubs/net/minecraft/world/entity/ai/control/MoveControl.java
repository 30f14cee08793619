// Stand-in for Minecraft's MoveControl: the movement steering of a mob (no pathing in the stand-in).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/**
 * Has no wanted position, speed or tick, unlike Minecraft's MoveControl.
 */
public class MoveControl {
    protected final Mob mob;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }
}
