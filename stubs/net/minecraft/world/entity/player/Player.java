// Stand-in for Minecraft's Player: a living entity with game-mode flags and item cooldowns.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final ItemCooldowns cooldowns = new ItemCooldowns();

    protected Player(Level level) {
        super(EntityType.PLAYER, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createLivingAttributes()
                .add(Attributes.MOVEMENT_SPEED, 0.1);
    }

    /** Creative mode; ServerPlayer answers from its game mode. */
    public boolean isCreative() {
        return false;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }
}
