// Stand-in for Minecraft's EnderDragon: a flying boss made of parts (no AI in the stand-in).
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public class EnderDragon extends Mob implements Enemy {
    private final EnderDragonPart[] subEntities;

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        // Three parts, where Minecraft's dragon has eight: head, neck, body, three tail pieces and
        // two wings.
        this.subEntities = new EnderDragonPart[] {
                new EnderDragonPart(this, "head", 1.0F, 1.0F),
                new EnderDragonPart(this, "body", 5.0F, 3.0F),
                new EnderDragonPart(this, "tail", 2.0F, 2.0F)
        };
    }

    @Override
    public EnderDragonPart[] getParts() {
        return subEntities;
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public boolean isNoGravity() {
        return true;
    }

    /** The parts ride along at the dragon's position. */
    @Override
    public void setPos(double x, double y, double z) {
        // All parts sit at the dragon's own point, where Minecraft offsets each part around the
        // body every tick.
        super.setPos(x, y, z);
        if (subEntities != null) {
            for (EnderDragonPart part : subEntities) {
                part.setPos(x, y, z);
            }
        }
    }
}
